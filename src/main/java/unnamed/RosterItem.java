package unnamed;

/**
 * One roster entry: the subscription from the roster, the presence last seen and the frifav
 * details. Every change marks the roster dirty so BuddyInfoCanvas rebuilds its list.
 */
public final class RosterItem {
	/**
	 * Starts true so that the first consumeDirty triggers a rebuild. The flag is shared by every
	 * item.
	 */
	private static boolean dirty = true;

	public Jid jid;
	// subscription: 0 none, 1 to, 2 from, 3 both; -1 when not in the roster
	public int subscription;
	// ask="subscribe": our request waits for an answer
	public boolean pending;
	public boolean online;
	// the presence's show, null while offline
	public String show;
	// the presence's status text
	public String status;
	// frifav: a friend
	public boolean friend;
	// frifav: a favourite
	public boolean favourite;
	// frifav: the city
	public String city;
	// in the roster
	public boolean inRoster;

	public RosterItem(Jid jid, int subscription, boolean pending) {
		this.jid = jid;
		this.subscription = subscription;
		this.pending = pending;
		inRoster = true;
		markDirty();
	}

	// Known only from frifav, not from the roster.
	public RosterItem(Jid jid) {
		this.jid = jid;
		// inRoster stays false until setSubscription is called.
		subscription = -1;
		markDirty();
	}

	private static synchronized void markDirty() {
		dirty = true;
	}

	/**
	 * Returns whether anything changed since the last call, and clears the flag.
	 */
	public static synchronized boolean consumeDirty() {
		boolean d = dirty;
		dirty = false;
		return d;
	}

	// A subscription comes from the roster, so the entry is in it from now on.
	public final void setSubscription(int subscription, boolean pending) {
		this.subscription = subscription;
		this.pending = pending;
		inRoster = true;
		markDirty();
	}

	/**
	 * Presence with a type: unavailable takes the contact offline. Returns whether the shown state
	 * changed.
	 */
	public final boolean setPresenceType(String presenceType) {
		// Any other type, or unavailable for a contact who is already offline, changes nothing, so
		// no rebuild follows.
		if(!"unavailable".equals(presenceType) || (!online && show == null)) {
			return false;
		}
		online = false;
		show = null;
		markDirty();
		return true;
	}

	/**
	 * Presence without a type: the contact is online with this show. Returns whether the shown
	 * state changed.
	 */
	public final boolean setShow(String show) {
		// show must not be null. The same show for an online contact changes nothing.
		if(online && show.equals(this.show)) {
			return false;
		}
		online = true;
		this.show = show;
		markDirty();
		return true;
	}

	public final void setFriend(boolean friend) {
		if(this.friend != friend) {
			this.friend = friend;
			markDirty();
		}
	}

	public final void setFavourite(boolean favourite) {
		if(this.favourite != favourite) {
			this.favourite = favourite;
			markDirty();
		}
	}

	public final void setCity(String city) {
		// Marks the roster dirty even when the city is unchanged, unlike setFriend and
		// setFavourite.
		this.city = city;
		markDirty();
	}
}
