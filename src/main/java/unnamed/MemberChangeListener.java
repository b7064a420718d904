package unnamed;

/** Hears members join or leave a ChatGroup (ChatGroup.addListener). */
public interface MemberChangeListener {
    void onMemberAdded(Contact member);

    void onMemberRemoved(Contact member);
}
