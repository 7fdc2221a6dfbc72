package unnamed;

/**
 * One roster entry: the subscription from the roster, the presence last seen and the frifav
 * details. Every change marks the roster dirty so BuddyInfoCanvas rebuilds its list.
 */
public final class RosterItem {
	private static boolean dirty = true;

	public Jid owner;
	// subscription: 0 none, 1 to, 2 from, 3 both; -1 when not in the roster
	public int status;
	// ask="subscribe": our request waits for an answer
	public boolean pending;
	public boolean online;
	// the presence's show, null while offline
	public String statusMessage;
	// the presence's status text
	public String availability;
	// frifav: a friend
	public boolean busy;
	// frifav: a favourite
	public boolean idle;
	// frifav: the city
	public String mood;
	// in the roster
	public boolean visible;

	public RosterItem(Jid owner, int status, boolean pending) {
		this.owner = owner;
		this.status = status;
		this.pending = pending;
		visible = true;
		markDirty();
	}

	// Known only from frifav, not from the roster.
	public RosterItem(Jid owner) {
		this.owner = owner;
		status = -1;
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
	public final void setStatus(int status, boolean pending) {
		this.status = status;
		this.pending = pending;
		visible = true;
		markDirty();
	}

	/**
	 * Presence with a type: unavailable takes the contact offline. Returns whether the shown state
	 * changed.
	 */
	public final boolean setAvailability(String presenceType) {
		if(!"unavailable".equals(presenceType) || (!online && statusMessage == null)) {
			return false;
		}
		online = false;
		statusMessage = null;
		markDirty();
		return true;
	}

	/**
	 * Presence without a type: the contact is online with this show. Returns whether the shown
	 * state changed.
	 */
	public final boolean setStatusMessage(String show) {
		if(online && show.equals(statusMessage)) {
			return false;
		}
		online = true;
		statusMessage = show;
		markDirty();
		return true;
	}

	public final void setBusy(boolean busy) {
		if(this.busy != busy) {
			this.busy = busy;
			markDirty();
		}
	}

	public final void setIdle(boolean idle) {
		if(this.idle != idle) {
			this.idle = idle;
			markDirty();
		}
	}

	public final void setMood(String mood) {
		this.mood = mood;
		markDirty();
	}
}
