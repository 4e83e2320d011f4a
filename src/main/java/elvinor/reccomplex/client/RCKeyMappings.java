/*
 * Declares four client key mappings in one shared category and hands them to the key-mapping
 * registration event. Each is created unbound through a single helper. RCKeyInputHandler polls
 * these fields on every client tick.
 */
package elvinor.reccomplex.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;

public final class RCKeyMappings {
    /**
     * The single category with id reccomplex:reccomplex groups all four mappings together in the
     * controls list.
     */
    private static final KeyMapping.Category CATEGORY = KeyMapping.Category.register(
        Identifier.fromNamespaceAndPath("reccomplex", "reccomplex")
    );

    // All mappings are unbound by default so they never clash with vanilla bindings.
    static final KeyMapping OPEN_BROWSER = unbound("key.reccomplex.open_browser");

    static final KeyMapping CONFIRM_PREVIEW = unbound("key.reccomplex.confirm_preview");
    static final KeyMapping CANCEL_PREVIEW = unbound("key.reccomplex.cancel_preview");
    static final KeyMapping UNDO = unbound("key.reccomplex.undo");

    private RCKeyMappings() {
    }

    /**
     * All four fields must be passed to the event here. The tick handler only ever calls
     * consumeClick on these same instances.
     */
    public static void register(RegisterKeyMappingsEvent event) {
        event.register(OPEN_BROWSER);
        event.register(CONFIRM_PREVIEW);
        event.register(CANCEL_PREVIEW);
        event.register(UNDO);
    }

    /**
     * InputConstants.UNKNOWN is used as the key code, so the mapping starts with no key until the
     * player assigns one.
     */
    private static KeyMapping unbound(String translation) {
        return new KeyMapping(translation, InputConstants.Type.KEYSYM, InputConstants.UNKNOWN.getValue(), CATEGORY);
    }
}
