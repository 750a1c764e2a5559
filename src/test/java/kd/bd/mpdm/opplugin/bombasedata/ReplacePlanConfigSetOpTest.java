/*
 * Runs the replace plan configuration list operation over the example scenario file and checks the
 * form it opens in two of the runs.
 */
package kd.bd.mpdm.opplugin.bombasedata;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

import kd.bos.stub.Runner;

class ReplacePlanConfigSetOpTest {

    @Test
    void opensTheEnabledSettingsInEditElseANewOne() throws Exception {
        // The scenario holds several runs, and the output of each is checked as text.
        String out = Runner.run(Files.readString(Paths.get("examples/repconfig.json")));

        // Run 1 expects the existing settings opened in EDIT with pk 5 and the view parameter. Run
        // 3 expects a blank form in ADDNEW with no pk and no parameters. Both open modal at 1080
        // by 400 pixels.
        assertTrue(out.contains("run 1: list operation repconfig (kd.bd.mpdm.opplugin.bombasedata.ReplacePlanConfigSetOp)\n"
                + "  shows form mpdm_bomrepconfig (entity mpdm_bomrepconfig, 1080px x 400px), caption 替代设置 shown,"
                + " status EDIT, pk 5, params {view=true}, Modal\n"));
        assertTrue(out.contains("run 3: list operation repconfig (kd.bd.mpdm.opplugin.bombasedata.ReplacePlanConfigSetOp)\n"
                + "  shows form mpdm_bomrepconfig (entity mpdm_bomrepconfig, 1080px x 400px), caption 替代设置 shown,"
                + " status ADDNEW, pk null, params {}, Modal\n"));
    }
}
