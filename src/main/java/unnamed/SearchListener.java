package unnamed;

/**
 * Callbacks of view.AutoSpanContactEditText while names are typed into it and turned into chips.
 * Order: onNameAdding (answers 0 not found or refused, 1 added, 2 already selected), then
 * onNameAdded; onNameRemoving then onNameRemoved when the cursor deletes into a chip;
 * onNameDeleted when a chip vanishes with a larger edit; onTextCleared when the field empties.
 */
public interface SearchListener {
    void onTextCleared();

    int onNameAdding(String name);

    void onNameAdded(String name);

    void onNameRemoving(String name);

    void onNameRemoved(String name);

    void onNameDeleted(String name);
}
