/*
 * Checks the browser screen's filter, paging, button activity and failure colouring through the
 * shared host's screen, text, click and type lines. drawn renders one frame of the open screen
 * into a GuiGraphicsExtractor that records each text with its colour, so a status message can be
 * checked for the failure colour. rows counts listed entries whose label starts with a prefix. The
 * screen is closed after each test, so the next test starts with no screen open.
 */
package elvinor.reccomplex;

import static elvinor.reccomplex.ClientJobsTest.export;
import static elvinor.reccomplex.ClientJobsTest.openFiltered;
import static elvinor.reccomplex.ClientJobsTest.run;
import static elvinor.reccomplex.ClientJobsTest.widget;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import elvinor.reccomplex.client.LegacyOperationPreviewClientState;

import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The browser screen's rules (filter, paging, active buttons) and its error paths, through the launcher. */
class BrowserScreenRulesTest
{
    /**
     * The ARGB colour that status texts are expected to take when an action fails.
     */
    private static final int FAILURE_COLOR = 0xFFFF9090;

    /** Each text the open screen draws in one frame, with its colour. */
    private static Map<String, Integer> drawn()
    {
        // Insertion order keeps draw order, and a text drawn twice keeps only its last colour
        // because put overwrites.
        Map<String, Integer> texts = new LinkedHashMap<>();
        // Only text calls are captured; every other drawing call goes to the base extractor. The
        // frame is rendered with the mouse at 0, 0 and a partial tick of 0.
        Minecraft.getInstance().screen.extractRenderState(new GuiGraphicsExtractor()
        {
            @Override
            public void text(Font font, Component text, int x, int y, int color)
            {
                texts.put(text.getString(), color);
            }
        }, 0, 0, 0.0F);
        return texts;
    }

    private static long rows(String prefix)
    {
        // Screen lines read "N: label", and the prefix is placed into the regex as is.
        return run("screen").lines().filter(line -> line.matches("\\d+: " + prefix + ".*")).count();
    }

    @AfterEach
    void closeScreen()
    {
        Minecraft.getInstance().setScreen(null);
    }

    @Test
    void filterIgnoresCaseAndPagesClampToTheLastPage()
    {
        run("rc select pos1 5290 63 290");
        run("rc select pos2 5290 63 290");
        // A one-block box is exported 26 times as e_pg00..e_pg25. The zero padding keeps the ids
        // in numeric order, so e_pg25 ends up alone on page 2.
        for (int i = 0; i < 26; i++)
        {
            run("rc export e_pg" + (i < 10 ? "0" : "") + i);
        }
        // The filter is typed in upper case and still matches all 26 ids. At 25 rows a page this
        // gives 2 pages.
        openFiltered("E_PG");
        assertTrue(run("text").contains("Page 1/2 (26 total)\nLoaded 1-25 of 26"));
        assertEquals(25, rows("e_pg"));
        run("click >");
        assertTrue(run("text").contains("Page 2/2 (26 total)\nLoaded 26-26 of 26"));
        assertEquals(1, rows("e_pg25"));
        // Next on the last page clamps and stays on page 2.
        run("click >");
        assertTrue(run("text").contains("Page 2/2"));
        // Running the search again goes back to page 1.
        run("click Search");
        assertTrue(run("text").contains("Page 1/2"));
        // e_pg2 matches e_pg20..e_pg25, six ids, which fit on one page.
        run("type " + (widget("Search") - 1) + " e_pg2");
        run("click Search");
        assertTrue(run("text").contains("Page 1/1 (6 total)"));
        assertEquals(6, rows("e_pg2"));
    }

    @Test
    void buttonsFollowTheSelectionTabAndFields()
    {
        export("e_act", "5030 62 0", "5030 63 0");
        openFiltered("e_act");
        assertTrue(run("screen").contains(": Gen\n"));
        // Near player switches to the exact-position fields. The field just after the Exact at
        // label holds x.
        run("click Near player");
        // A non-numeric x marks Preview inactive, and clicking it finds no active button.
        run("type " + (widget("Exact at") + 1) + " abc");
        assertTrue(run("screen").contains(": Preview (inactive)"));
        assertTrue(run("click Preview").startsWith("No active button"));
        run("type " + (widget("Exact at") + 1) + " 5030");
        assertTrue(run("screen").contains(": Preview\n"));
        // Gen is inactive on the Schematics tab. It is also inactive when a search matches nothing
        // and no entry can be selected.
        run("click Schematics");
        assertTrue(run("screen").contains(": Gen (inactive)"));
        run("click Structures");
        run("type " + (widget("Search") - 1) + " e_nomatch");
        run("click Search");
        assertTrue(run("screen").contains(": Gen (inactive)"));
        // Check with nothing selected reports in the failure colour.
        run("click Check");
        assertEquals(FAILURE_COLOR, drawn().get("Select an entry first."));
    }

    @Test
    void actionOnAnUnknownIdShowsTheServersFailure() throws Exception
    {
        export("e_gone", "5040 62 0", "5040 63 0");
        openFiltered("e_gone");
        // The file is deleted and the library reloaded while the browser still lists e_gone, so
        // the buttons send a stale id to the server.
        Files.delete(TestHost.configDir().resolve("reccomplex/structures/active/e_gone.rcst"));
        run("rc reload");
        assertTrue(run("click Check").contains("Unknown RC structure 'e_gone'."));
        // The status line that first announced the request turns to the failure colour once the
        // server's error arrives. No preview reaches the client.
        assertEquals(FAILURE_COLOR, drawn().get("Check sent to chat for e_gone."));
        assertTrue(run("click Preview").contains("Unknown legacy RC structure 'e_gone'."));
        assertEquals(FAILURE_COLOR, drawn().get("Preview requested for e_gone."));
        assertTrue(LegacyOperationPreviewClientState.get().preview().isEmpty());
    }
}
