package kd.bos.algo;

/**
 * Stand-in for the platform: opens the scope in which data sets are made. Data sets are rows in
 * memory, so the scope holds nothing.
 */
public class Algo {

    public static AlgoContext newContext() {
        return () -> {
        };
    }
}
