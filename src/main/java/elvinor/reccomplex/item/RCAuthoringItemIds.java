/*
 * Holds the registry path names of the authoring items. RCItems registers each item under these
 * constants in the "reccomplex" namespace, and the class cannot be instantiated.
 */
package elvinor.reccomplex.item;

final class RCAuthoringItemIds {
    static final String BLOCK_SELECTOR = "block_selector";
    static final String BLOCK_SELECTOR_FLOATING = "block_selector_floating";
    static final String INSPECTOR = "inspector";
    static final String INVENTORY_GENERATION_TAG = "inventory_generation_tag";
    static final String INVENTORY_GENERATION_SINGLE_TAG = "inventory_generation_single_tag";
    static final String INVENTORY_GENERATION_COMPONENT_TAG = "inventory_generation_component_tag";
    static final String BOOK_GENERATION_TAG = "book_generation_tag";
    static final String ARTIFACT_GENERATION_TAG = "artifact_generation_tag";

    private RCAuthoringItemIds() {
    }
}
