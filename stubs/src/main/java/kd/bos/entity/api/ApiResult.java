package kd.bos.entity.api;

/**
 * Stand-in for the platform: the result of an import's save; the import's logger holds its errors.
 */
public class ApiResult {
}
