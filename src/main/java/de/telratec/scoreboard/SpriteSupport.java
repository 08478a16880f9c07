/*
 * Provides a "sprite" MiniMessage tag that inserts a sprite object component when the Adventure
 * classes at runtime offer one. Support is discovered once, by reflection, at class load. When
 * support is missing or the tag is disabled, the tag inserts fallback markup instead. configure
 * updates the volatile enabled and fallback values, which every later resolution reads, while
 * resolver always hands out the same resolver instance.
 */
package de.telratec.scoreboard;

import java.lang.reflect.Method;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.Context;
import net.kyori.adventure.text.minimessage.tag.Tag;
import net.kyori.adventure.text.minimessage.tag.resolver.ArgumentQueue;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

final class SpriteSupport {
    /**
     * Null when the needed classes or methods are absent, and nativeSupported reports exactly
     * that.
     */
    private static final SpriteFactory FACTORY = discoverFactory();
    private static volatile boolean enabled = true;
    private static volatile String fallback = "<gray>◇";
    private static final TagResolver RESOLVER = TagResolver.resolver("sprite", SpriteSupport::resolve);

    private SpriteSupport() {
    }

    static void configure(boolean spriteEnabled, String unsupportedFallback) {
        enabled = spriteEnabled;
        // A null or blank fallback resets to the default diamond markup.
        fallback = unsupportedFallback == null || unsupportedFallback.isBlank() ? "<gray>◇"
                : unsupportedFallback;
    }

    static TagResolver resolver() {
        return RESOLVER;
    }

    static boolean nativeSupported() {
        return FACTORY != null;
    }

    /**
     * One argument names a sprite in the default atlas; two arguments are the atlas and then the
     * sprite. A missing argument or a third one raises a parse error.
     */
    private static Tag resolve(ArgumentQueue arguments, Context context) {
        String first = arguments.popOr("Sprite tag requires a sprite key").value();
        String atlas = null;
        String sprite = first;
        if (arguments.hasNext()) {
            atlas = first;
            sprite = arguments.pop().value();
        }
        if (arguments.hasNext()) {
            throw context.newException("Sprite tag accepts only [atlas] and sprite", arguments);
        }
        if (!enabled || FACTORY == null) {
            // The fallback is parsed in the same context, so it may contain other tags.
            return Tag.selfClosingInserting(context.deserialize(fallback));
        }
        try {
            // Reflection wraps errors from the invoked method, so the cause's message is reported
            // when there is one, for example for a malformed key.
            return Tag.selfClosingInserting(FACTORY.create(atlas, sprite));
        } catch (ReflectiveOperationException | IllegalArgumentException exception) {
            throw context.newException("Invalid sprite '" + sprite + "': "
                    + (exception.getCause() != null ? exception.getCause() : exception).getMessage(), exception,
                    arguments);
        }
    }

    /**
     * Looks up Key.key(String), both ObjectContents.sprite overloads and Component.object; any
     * missing class or method disables native sprites.
     */
    private static SpriteFactory discoverFactory() {
        try {
            Class<?> keyClass = Class.forName("net.kyori.adventure.key.Key");
            Class<?> contentsClass = Class.forName("net.kyori.adventure.text.object.ObjectContents");
            Method keyFactory = keyClass.getMethod("key", String.class);
            Method defaultSprite = contentsClass.getMethod("sprite", keyClass);
            Method atlasSprite = contentsClass.getMethod("sprite", keyClass, keyClass);
            Method objectFactory = Component.class.getMethod("object", contentsClass);
            return new SpriteFactory(keyFactory, defaultSprite, atlasSprite, objectFactory);
        } catch (ClassNotFoundException | NoSuchMethodException ignored) {
            return null;
        }
    }

    private record SpriteFactory(Method keyFactory, Method defaultSpriteFactory, Method atlasSpriteFactory,
            Method objectFactory) {
        /**
         * All the methods are static, so they are invoked with a null receiver, and each key is
         * built from its string first.
         */
        Component create(String atlas, String sprite) throws ReflectiveOperationException {
            Object spriteKey = keyFactory.invoke(null, sprite);
            Object contents;
            if (atlas == null) {
                contents = defaultSpriteFactory.invoke(null, spriteKey);
            } else {
                Object atlasKey = keyFactory.invoke(null, atlas);
                contents = atlasSpriteFactory.invoke(null, atlasKey, spriteKey);
            }
            return (Component) objectFactory.invoke(null, contents);
        }
    }
}
