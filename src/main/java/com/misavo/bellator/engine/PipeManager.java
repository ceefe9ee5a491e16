package com.misavo.bellator.engine;

final class PipeManager {

	private final Item[] pipes;
	
	private int used;
	
	PipeManager(int capacity) {
		pipes = new Item[capacity];
		used = 0;
	}
	
	int available() {
		return pipes.length - used;
	}
	
	/**
	 * Binary search over the first used slots, which add() keeps ordered by Item.compare; on a
	 * miss it compacts out closed pipes and throws with the insertion index.
	 */
	Item find(int saddr, int daddr, int sport, int dport) {
		int pos = 0;
		final Item[] pipes = this.pipes;
		for (int len = used; len > 0;) {
			final int half = len / 2;
			final int mid = pos + half;
			final int result = pipes[mid].compare(saddr, daddr, sport, dport);
			if (result < 0) {
				pos = mid + 1;
				len -= half + 1;
			} else if (result > 0) {
				len = half;
			} else {
				return pipes[mid];
			}
		}
		// not found: drop closed pipes and keep the insertion point in sync
		int hint = pos;
		int first = 0;
		// Compaction keeps survivors in their relative order, so the array stays sorted and the
		// hint only shifts down by the closed entries before it.
		for (int i = 0, len = used; i < len; i += 1) {
			final Item pipe = pipes[i];
			if (pipe.isClosed()) {
				pipes[i] = null;
				if (i < pos) {
					hint -= 1;
				}
			} else {
				if (first != i) {
					pipes[first] = pipe;
				}
				first += 1;
			}
		}
		used = first;
		throw new ItemNotFoundException(hint);
	}
	
	/**
	 * Hint must be the index from the ItemNotFoundException of a find() with no other change in
	 * between, and the caller must have checked available() > 0, otherwise the shift overflows the
	 * array.
	 */
	void add(Item pipe, int hint) {
		final Item[] pipes = this.pipes;
		int used = this.used;
		this.used = used + 1;
		// Shifts entries right by one, from the end down to hint, to open the slot.
		while (used > hint) {
			pipes[used] = pipes[--used];
		}
		pipes[hint] = pipe;
	}
	
	/**
	 * Closes pipes from the last one down and clears each slot so the array holds no closed items.
	 */
	void close() {
		while (used > 0) {
			pipes[--used].close();
			pipes[used] = null;
		}
	}
	
	static abstract class Item {
		
		final int saddr;
		final int daddr;
		final int sport;
		final int dport;
		
		Item(int saddr, int daddr, int sport, int dport) {
			this.saddr = saddr;
			this.daddr = daddr;
			this.sport = sport;
			this.dport = dport;
		}
		
		/**
		 * Orders by source port first, then destination address, destination port and source
		 * address; this order must match the sort order add() relies on. Addresses are compared, not
		 * subtracted, as their difference can overflow an int.
		 */
		final int compare(int saddr, int daddr, int sport, int dport) {
			int result;
			if ((result = this.sport - sport) == 0) {
				if ((result = this.daddr < daddr ? -1 : this.daddr == daddr ? 0 : 1) == 0) {
					if ((result = this.dport - dport) == 0) {
						result = this.saddr < saddr ? -1 : this.saddr == saddr ? 0 : 1;
					}
				}
			}
			return result;
		}
		
		abstract boolean isClosed();
		
		abstract void close();
		
	}
	
	static final class ItemNotFoundException
			extends RuntimeException {

		private static final long serialVersionUID = -580579042986619942L;
		
		final int hint;
		
		ItemNotFoundException(int hint) {
			this.hint = hint;
		}
		
	}
	
}
