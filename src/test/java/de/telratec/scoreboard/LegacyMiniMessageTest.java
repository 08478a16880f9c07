/*
 * Compares LegacyMiniMessage output with plain MiniMessage parsing of written-out tags, so any
 * legacy code must yield the same component as its tag. formatError must return null for valid or
 * unknown tags and name only the tags with bad arguments.
 */
package de.telratec.scoreboard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.kyori.adventure.text.minimessage.MiniMessage;
import org.junit.jupiter.api.Test;

class LegacyMiniMessageTest {
    @Test
    void legacyCodesBecomeTags() {
        // '&z' is no legacy code and stays as text, while '§L' counts as bold because codes ignore
        // case.
        assertEquals(MiniMessage.miniMessage().deserialize("<green>a</green><#12ab34>b</#12ab34>c<bold>d</bold><dark_red>e&zf"),
                LegacyMiniMessage.mm("&aa&#12AB34b&rc§Ld§4e&zf"));
        // A colour ends the formats before it; both hex forms become one colour.
        assertEquals(MiniMessage.miniMessage().deserialize("<gold><bold>Gold </bold></gold><gray>gray </gray><#ff8800>o</#ff8800><#12ab34>t"),
                LegacyMiniMessage.mm("&6&lGold &7gray §x§f§f§8§8§0§0o&x&1&2&a&B&3&4t"));
    }

    @Test
    void formatErrorNamesOnlyTagsWithBadArguments() {
        assertNull(LegacyMiniMessage.formatError("<red>ok</red> <unknown>x &#12ab34y"));
        // A placeholder inside a quoted click argument is no tag error.
        assertNull(LegacyMiniMessage.formatError("<click:open_url:'{url}'><aqua>go</aqua></click>"));
        String error = LegacyMiniMessage.formatError("<red>a<color:nonsense>b");
        assertTrue(error != null && error.startsWith("tag 'color': ") && error.contains("nonsense"), error);
        // Sprites are switched on so the sprite resolver checks the tag. The mixed-case id must be
        // refused with a real reason rather than 'null'.
        SpriteSupport.configure(true, null);
        String sprite = LegacyMiniMessage.formatError("<sprite:Item/Diamond>");
        assertTrue(sprite != null && sprite.startsWith("tag 'sprite': Invalid sprite 'Item/Diamond': ")
                && !sprite.endsWith("null"), sprite);
    }
}
