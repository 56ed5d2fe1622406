package com.dalravel.upnpctrl;

import java.util.Collections;
import java.util.Comparator;
import java.util.Random;
import java.util.Vector;

/**
 * A queue of media items (MediaQueue)
 */
public class MediaQueue extends Vector<MediaObject> {

    /**
     * Creates a media queue
     */
    public MediaQueue() {

    }

    public MediaQueue(int initialCapacity) {
        super(initialCapacity);
    }

    public MediaQueue(int initialCapacity, int capacityIncrement) {
        super(initialCapacity, capacityIncrement);
    }

    /**
     * Shuffle the content of the queue (defined as a vector) in a random order.
     * Take in account if an item is sequenced or not. Note than Collections has
     * a shuffle method but it does not take in account the sequenced feature.
     */
    static void shuffle(MediaQueue list) {

        int sz = list.size();
        int trail = sz;

        // First move the sequenced items to the end of the list
        for (int lead = trail - 1; lead >= 0; lead--) {
            if (list.get(lead).getSequenced()) {
                Collections.swap(list, lead, --trail);
            }
        }

        // Now shuffle the items
        Random rnd = new Random();
        // For each slot, pos is drawn from [0, sz - lead). Values below trail - lead pick a random
        // non-sequenced item from the rest. Other values take the next sequenced item at trail, so
        // sequenced items keep their relative order. With sz 0 both loops do nothing.
        for (int lead = 0; lead < sz; lead++) {
            int pos = rnd.nextInt(sz - lead);

            // if pos < trail - lead, non-sequenced track
            // else, sequenced track

            if (pos < trail - lead) {
                Collections.swap(list, lead, lead + pos);
            } else {
                Collections.swap(list, lead, trail++);
            }
        }
    }

    /**
     * Sort the content of the queue (defined as a vector) in an alphabetical
     * order. The comparaison is done with the title, using the lower case
     * 
     * @see java.util.Comparator;
     * @see java.util.Collections;
     */
    static void sort(MediaQueue list) {

        // Sorts by title in lower case. Collections.sort is stable, so titles that differ only in
        // case keep their queue order. A null title throws.
        Collections.sort(list, new Comparator<MediaObject>() {
            @Override
            public int compare(MediaObject obj1, MediaObject obj2) {
                return (obj1.getTitle().toLowerCase().compareTo(obj2.getTitle().toLowerCase()));
            }
        });
    }
}
