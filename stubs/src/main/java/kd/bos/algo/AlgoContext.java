package kd.bos.algo;

/**
 * Stand-in for the platform: the scope of data sets opened by Algo.newContext(); closing it closes
 * nothing, as data sets are rows in memory.
 */
public interface AlgoContext extends AutoCloseable {

    @Override
    void close();
}
