package kd.bos.entity.validate;

/**
 * Stand-in for the platform: how grave a message is; an Error fails its bill.
 */
public enum ErrorLevel {
    Error, Warning, Info
}
