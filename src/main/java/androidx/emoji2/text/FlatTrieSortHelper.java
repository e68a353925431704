/*
 * Sorts an array of emoji indices in place by their codepoint sequences, comparing codepoints in
 * order and placing a shorter sequence before a longer one that starts with it. The public
 * quickSort creates two MetadataItem buffers once and passes them down through every recursive
 * call and partition, so comparisons reuse them instead of allocating. Each index is read from its
 * rasterizer when one exists at that position, and otherwise from the metadata list.
 */
package androidx.emoji2.text;

import androidx.emoji2.text.flatbuffer.MetadataItem;
import androidx.emoji2.text.flatbuffer.MetadataList;

final class FlatTrieSortHelper {
    private FlatTrieSortHelper() {
    }

    /**
     * low and high are inclusive bounds, so sorting a whole array uses 0 and length - 1.
     */
    static void quickSort(
            int[] indicesIn,
            MetadataList metadataList,
            TypefaceEmojiRasterizer[] rasterizers,
            int low,
            int high) {
        quickSort(indicesIn, metadataList, rasterizers, new MetadataItem(), new MetadataItem(),
                low, high);
    }

    private static void quickSort(
            int[] indicesIn,
            MetadataList metadataList,
            TypefaceEmojiRasterizer[] rasterizers,
            MetadataItem curMetadataItem,
            MetadataItem nextMetadataItem,
            int low,
            int high) {

        // A range of zero or one element is already sorted.
        if (low >= high) {
            return;
        }

        int pVal = partition(indicesIn, metadataList, rasterizers, curMetadataItem,
                nextMetadataItem, low, high);

        quickSort(indicesIn, metadataList, rasterizers, curMetadataItem, nextMetadataItem, low,
                pVal - 1);
        quickSort(indicesIn, metadataList, rasterizers, curMetadataItem, nextMetadataItem, pVal + 1,
                high);
    }


    private static int partition(
            int[] indicesIn,
            MetadataList metadataList,
            TypefaceEmojiRasterizer[] rasterizers,
            MetadataItem tempMetadataItem,
            MetadataItem toCompareMetadataItem,
            int low,
            int high) {
        // The unsigned shift keeps the midpoint correct even if low + high overflows int.
        int mid = (low + high) >>> 1;
        // Median of 3 to usually pick a better than worst case pivot.
        if (compareEmoji(indicesIn[mid], indicesIn[low], metadataList, rasterizers,
                tempMetadataItem, toCompareMetadataItem) < 0) {
            swap(indicesIn, low, mid);
        }

        if (compareEmoji(indicesIn[high], indicesIn[low], metadataList,
                rasterizers, tempMetadataItem, toCompareMetadataItem) < 0) {
            swap(indicesIn, low, high);
        }

        if (compareEmoji(indicesIn[high], indicesIn[mid], metadataList,
                rasterizers, tempMetadataItem, toCompareMetadataItem) < 0) {
            swap(indicesIn, mid, high);
        }

        // After the three compares, low, mid and high are in order; this moves the median into
        // high to serve as pivot. For example, 3,1,2 becomes 1,2,3 and then 1,3,2, with pivot 2.
        swap(indicesIn, mid, high);

        int pivot = indicesIn[high]; // pivot

        // Positions low through i hold elements that compare smaller than the pivot.
        int i = low - 1; // Index of smaller element

        for (int j = low; j < high; j++) {

            if (compareEmoji(indicesIn[j], pivot, metadataList,
                    rasterizers, tempMetadataItem, toCompareMetadataItem) < 0) {
                // swap arr[i] and arr[j]
                i++;
                swap(indicesIn, i, j);
            }
        }
        // swap arr[i+1] and arr[high] (or pivot)
        i++;
        // The pivot lands just after all smaller elements, at its final sorted position, so the
        // recursive calls leave it out.
        swap(indicesIn, i, high);
        return i;
    }

    private static void swap(int[] indicesIn, int index1, int index2) {
        int temp = indicesIn[index1];
        indicesIn[index1] = indicesIn[index2];
        indicesIn[index2] = temp;
    }

    private static int compareEmoji(int index1, int index2, MetadataList metadataList,
            TypefaceEmojiRasterizer[] rasterizers, MetadataItem metadataItem,
            MetadataItem toCompareMetadataItem) {
        // An index beyond the rasterizer array, or with a null entry there, is read from the
        // metadata list instead.
        boolean t1 = index1 < rasterizers.length && rasterizers[index1] != null;
        boolean t2 = index2 < rasterizers.length && rasterizers[index2] != null;

        int l1 = 0;
        int l2 = 0;
        if (t1) {
            l1 = rasterizers[index1].getCodepointsLength();
        } else {
            // read the type once
            metadataList.list(metadataItem, index1);
            l1 = metadataItem.codepointsLength();
        }

        if (t2) {
            l2 = rasterizers[index2].getCodepointsLength();
        } else {
            // This needs its own buffer because metadataItem may still hold the first emoji's
            // codepoints for the loop below.
            metadataList.list(toCompareMetadataItem, index2);
            l2 = toCompareMetadataItem.codepointsLength();
        }

        int lim = Math.min(l1, l2);
        for (int k = 0; k < lim; k++) {
            int cp1 = 0, cp2 = 0;
            if (t1) {
                cp1 = rasterizers[index1].getCodepointAt(k);
            } else {
                cp1 = metadataItem.codepoints(k);
            }
            if (t2) {
                cp2 = rasterizers[index2].getCodepointAt(k);
            } else {
                cp2 = toCompareMetadataItem.codepoints(k);
            }
            // The first differing codepoint decides the order.
            if (cp1 != cp2) {
                return (cp1 < cp2) ? -1 : 1;
            }
        }
        // With an equal prefix, the shorter sequence sorts first: [5] comes before [5, 7].
        return Integer.compare(l1, l2);
    }
}
