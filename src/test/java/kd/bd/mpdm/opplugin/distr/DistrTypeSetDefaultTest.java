/*
 * Runs examples/distrtype.json and then reads the stored distribution types to check that only id
 * 2 is still marked default.
 */
package kd.bd.mpdm.opplugin.distr;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Runner;
import kd.bos.stub.Store;

class DistrTypeSetDefaultTest {

    @Test
    void onlyTheChosenTypeStaysDefault() throws Exception {
        Runner.run(Files.readString(Paths.get("examples/distrtype.json")));

        // Collecting the primary keys of all records where isdefault is true shows both that id 2
        // is default and that no other type is.
        List<Object> defaults = Store.load("mpdm_distrtype", new QFilter("isdefault", "=", true).toArray())
                .stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
        assertEquals(List.of(2L), defaults);
    }
}
