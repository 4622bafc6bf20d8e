/*
 * Drives the /cl commands through one console Host and checks what they print. The seed in start
 * is shared by every test: an operator places a door and a stone near 100 64 100 and a stone in
 * the nether, and a non-operator places and breaks dirt nearby. Tests that add rows use new users
 * or distant spots, so the seeded counts do not depend on test order.
 */
package net.alsaza;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CommandsTest {
    @TempDir
    static Path dir;
    static Host host;

    @BeforeAll
    static void start() {
        host = new Host(dir);
        // The final teleport puts the operator back in the overworld at 100 64 100, the centre
        // that every later r: lookup run as that player measures from.
        host.run("join Ann op", "join Bob", "Ann tp 100 64 100",
                "Ann place 100 64 100 minecraft:oak_door[facing=east,half=lower,open=false]",
                "Ann place 101 64 100 minecraft:stone", "Bob place 103 64 100 minecraft:dirt", "Bob break 103 64 100",
                "Bob place 100 68 100 minecraft:dirt",
                "Ann tp 0 64 0 the_nether", "Ann place 1 64 1 minecraft:stone", "Ann tp 100 64 100 overworld");
    }

    @Test
    void helpShowsOperatorsEveryLineAndOthersOnlyHelpAndInspect() throws Exception {
        // Operators get the header and every command. await returns once "Actions:" is printed, so
        // the count of 12 assumes the whole list arrives in that output.
        assertEquals(12, host.await("Ann /cl help", "Actions:").lines().count());
        assertEquals(List.of("[Bob] ---- AlsaZa v1.0.0 ----", "[Bob] /cl help - Display this list of commands.",
                "[Bob] /cl inspect - Toggle the inspector."), host.await("Bob /cl help", "inspect").lines().toList());
    }

    @Test
    void lookupAnswersWithRowsAndAPageLine() throws Exception {
        // Rows come newest first, so the nether stone placed last leads. u:ann matches despite its
        // case, and the regex turns the elapsed minutes, such as 0.02/m, into N/m so timing does
        // not matter.
        assertEquals(List.of("---- AlsaZa Lookup Results ----",
                "N/m ago - Ann placed stone (x1/y64/z1/the_nether)",
                "N/m ago - Ann placed stone (x101/y64/z100/overworld)",
                "N/m ago - Ann placed oak_door (x100/y64/z100/overworld)",
                "Page 1/1 (3 result(s)). Use p:<page> to view more."),
                host.lookup("/cl lookup u:ann r:#global").replaceAll("\\d+\\.\\d\\d/m", "N/m").lines().toList());
        assertEquals("AlsaZa - Invalid parameter: \"x:1\"", host.lookup("/cl lookup x:1"));
        assertTrue(host.lookup("/cl lookup").startsWith("AlsaZa - Please specify lookup parameters"));
        assertEquals("AlsaZa - No results found.", host.lookup("/cl l u:nobody"));
        assertTrue(host.lookup("Bob /cl lookup u:Bob").contains("Unknown or incomplete command"));
    }

    @Test
    void lookupFilters() throws Exception {
        // The source's own world and position, unless r:#global or w: say otherwise.
        assertEquals(2, rows(host.lookup("Ann /cl lookup r:1")));
        // From 100 64 100, r:1 keeps the door and the stone at x101, and r:3 adds both rows at
        // x103. The dirt at y68 is four blocks up and stays out.
        assertEquals(4, rows(host.lookup("Ann /cl lookup r:3")));
        assertEquals(1, rows(host.lookup("Ann /cl lookup u:Ann w:nether")));
        assertEquals(2, rows(host.lookup("Ann /cl lookup u:Ann w:overworld")));
        assertEquals(3, rows(host.lookup("Ann /cl lookup u:Ann r:#global")));
        // A comma list unions users: three rows for the operator plus the other player's place,
        // break and upper placement.
        assertEquals(6, rows(host.lookup("/cl lookup u:Ann,Bob r:#global")));
        assertTrue(host.lookup("/cl lookup u:Bob a:-block r:#global").contains("Bob broke dirt"));
        assertEquals(2, rows(host.lookup("/cl lookup u:Bob a:+block r:#global")));
        assertTrue(host.lookup("/cl lookup b:oak_door r:#global").contains("Ann placed oak_door"));
        assertEquals(2, rows(host.lookup("/cl lookup u:Ann e:oak_door r:#global")));
        // Times are in seconds, so this moves the nether stone two hours back and t:1h leaves only
        // the two overworld rows.
        host.sql("UPDATE co_block SET time = time - 7200 WHERE x = 1");
        assertEquals(2, rows(host.lookup("/cl lookup u:Ann t:1h r:#global")));
        assertEquals("AlsaZa - The maximum radius is 250.", host.lookup("/cl lookup r:251"));
    }

    @Test
    void lookupPagesAndNear() throws Exception {
        host.run("join Pat op", "Pat tp 500 64 500");
        for (int x = 0; x < 9; x++) host.run("Pat place " + (500 + x) + " 64 500 minecraft:stone");
        // A page holds seven rows, so nine results make two pages. With newest first, page 2 holds
        // the two oldest, at x500 and x501.
        String page = host.lookup("/cl lookup u:Pat p:2");
        assertEquals(2, rows(page));
        assertTrue(page.contains("x501/y64/z500") && page.contains("Page 2/2 (9 result(s))"), page);
        assertEquals(7, rows(host.lookup("/cl lookup u:Pat p:0")));
        // Bare near from x500 reaches x500 to x505, six rows. near 1 reaches x501, and near 500
        // covers all nine but still shows one page of seven.
        assertEquals(6, rows(host.lookup("Pat /cl near")));
        assertEquals(2, rows(host.lookup("Pat /cl near 1")));
        assertEquals(7, rows(host.lookup("Pat /cl near 500")));
        assertEquals("[Pat] Integer must not be less than 1, found 0", host.lookup("Pat /cl near 0"));
    }

    @Test
    void structuresListsContraptions() throws Exception {
        assertTrue(host.await("/cl structures", "Sable").contains("No loaded contraptions or physics structures found."));
        host.run("spawn create:contraption 3 0 3", "spawn create:contraption 300 0 3", "spawn zombie 2 0 2",
                "spawn create:contraption 3 0 3 the_nether");
        String all = host.await("/cl structures", "Sable");
        assertEquals(3, all.split("create:contraption").length - 1, all);
        assertTrue(all.contains("create:contraption (x3/y0/z3/the_nether)"));
        assertFalse(all.contains("zombie"));
        // The console measures from 0 0 0 in the overworld, so r:10 keeps only the overworld
        // contraption at x3 z3.
        String near = host.await("/cl structures r:10", "Sable");
        assertTrue(near.contains("create:contraption (x3/y0/z3/overworld)") && near.split("create:contraption").length == 2, near);
        assertTrue(host.await("/cl structures r:1", "Sable").contains("No loaded contraptions or physics structures found within r:1."));
    }

    @Test
    void purgeRemovesOlderRowsFromEveryTable() throws Exception {
        assertTrue(host.await("/cl purge", "AlsaZa - ").contains("Please specify the age of data to purge"));
        host.run("join Old", "Old chat bye", "Old place 200 64 200 minecraft:chest", "Old open 200 64 200",
                "Old put minecraft:stone 1", "Old close", "Old kill cow 200 64 201", "Old /cl help", "Old leave");
        // Shifts all of that player's rows two days back (172800 seconds), past the one-day
        // cut-off.
        for (String table : new String[] {"co_block", "co_container", "co_entity_kill", "co_chat", "co_command", "co_session"}) {
            host.sql("UPDATE " + table + " SET time = time - 172800 WHERE user = (SELECT rowid FROM co_user WHERE user = 'Old')");
        }
        host.sql("INSERT INTO co_sign(time, user, wid, x, y, z, text) VALUES (1, 1, 1, 0, 0, 0, 'old')");
        host.flush();
        // Eight rows: one each from block, container, kill, chat and command, two sessions and the
        // inserted sign. The seeded rows are younger than a day and stay.
        assertTrue(host.await("/cl purge t:1d", "successful").contains("Deleted 8 row(s)."));
        assertEquals(List.of("0"), host.sql("SELECT (SELECT COUNT(*) FROM co_chat) + (SELECT COUNT(*) FROM co_sign)"
                + " + (SELECT COUNT(*) FROM co_session s WHERE s.user = (SELECT rowid FROM co_user WHERE user = 'Old'))"));
    }

    /** The answer lines that are rows: all but the header and the page line. */
    static int rows(String answer) {
        // Every row line carries " ago - " after its age, and the header and page lines lack it.
        return (int) answer.lines().filter(line -> line.contains(" ago - ")).count();
    }
}
