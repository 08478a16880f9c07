package de.telratec.scoreboard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.kyori.adventure.text.minimessage.MiniMessage;
import org.junit.jupiter.api.Test;

class LegacyMiniMessageTest {
    @Test
    void legacyCodesBecomeTags() {
        assertEquals(MiniMessage.miniMessage().deserialize("<green>a<#12ab34>b<reset>c<bold>d<dark_red>e&zf"),
                LegacyMiniMessage.mm("&aa&#12AB34b&rc§Ld§4e&zf"));
    }

    @Test
    void formatErrorNamesOnlyTagsWithBadArguments() {
        assertNull(LegacyMiniMessage.formatError("<red>ok</red> <unknown>x &#12ab34y"));
        assertNull(LegacyMiniMessage.formatError("<click:open_url:'{url}'><aqua>go</aqua></click>"));
        String error = LegacyMiniMessage.formatError("<red>a<color:nonsense>b");
        assertTrue(error != null && error.startsWith("tag 'color': ") && error.contains("nonsense"), error);
    }
}
