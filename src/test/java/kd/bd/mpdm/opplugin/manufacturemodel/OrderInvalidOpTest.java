/*
 * Checks that voiding order MO1 voids its own stock list 301 and plan 401 (status D) and leaves
 * stock list 302 in status C.
 */
package kd.bd.mpdm.opplugin.manufacturemodel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

import kd.bos.stub.Runner;
import kd.bos.stub.Store;

class OrderInvalidOpTest {

    @Test
    void voidingAnOrderVoidsItsListsAndPlansOnly() throws Exception {
        String out = Runner.run(Files.readString(Paths.get("examples/orderinvalid.json")));

        assertTrue(out.contains("bill 1 MO1: passed"));
        assertEquals("D", Store.load("pom_mftstock", 301L).getString("billstatus"));
        assertEquals("D", Store.load("sfc_manftech", 401L).getString("billstatus"));
        // Stock list 302 keeps status C, so the void reaches only documents that belong to this
        // order.
        assertEquals("C", Store.load("pom_mftstock", 302L).getString("billstatus"));
    }
}
