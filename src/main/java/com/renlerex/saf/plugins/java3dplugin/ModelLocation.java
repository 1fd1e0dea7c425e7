package com.renlerex.saf.plugins.java3dplugin;

import com.renlerex.sae.renlerex.construction.SModel;
import com.renlerex.util.extensions.ExtensionInterface;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;

import javax.vecmath.Point3d;
import javax.vecmath.Tuple3d;

/**
 * Represents a single location in a model. Location is used to get an area on the model instead of
 * just a single point.
 */
@ExtensionInterface
public final class ModelLocation implements Comparable<ModelLocation> {
    /**
     * Total of added data items; box is the union of all their boxes.
     */
    private int count = 0;
    private final Box box = new Box();

    // All counts by model. No eldest removal.
    private final HashMap<SModel, Count> countsByModel = new HashMap<SModel, Count>();

    // Sorted counts, computed on first request
    private Count[] counts = null;


    /**
     * Defines location statistics related to a certain model within this ModelLocation's bounding
     * box.
     */
    public static final class Count implements Comparable<Count> {
        private int count = 0;
        private final SModel model;
        private final Box box = new Box();


        private Count(SModel model) {
            this.model = model;
        }

        public Count(Count other) {
            model = other.model;
            box.set(other.box);
            count = other.count;
        }

        @Override
        public int hashCode() {
            return model.hashCode();
        }

        @Override
        public boolean equals(Object other) {
            return other instanceof Count && ((Count) other).model == model;
        }

        @Override
        public int compareTo(Count other) {
            // Descending by count, so Arrays.sort puts the largest count first.
            return other.count - count;
        }

        public SModel getModel() {
            return model;
        }

        public int getCount() {
            return count;
        }

        public void getBoundingBox(Tuple3d min, Tuple3d sizeLinf) {
            box.get(min, sizeLinf);
        }
    }


    /**
     * getCounts builds its array once. Data added here or by merge after that first call is not
     * reflected in it.
     */
    void addData(ModelLocationData data) {
        SModel model = (SModel) data.getModel();
        Count info = countsByModel.get(model);
        if (info == null) {
            info = new Count(model);
            countsByModel.put(model, info);
        }
        box.combine(data.getBox());
        info.box.combine(data.getBox());
        ++info.count;
        ++count;
    }

    /**
     * Checks if a point is inside the location.
     */
    public boolean isInside(Tuple3d point) {
        return box.intersect(point);
    }

    /**
     * Checks if this location intersects with the other location.
     */
    boolean intersects(ModelLocation other) {
        return box.intersect(other.box);
    }

    void merge(ModelLocation other) {
        count += other.count;

        box.combine(other.box);

        for (Count info : other.countsByModel.values()) {
            SModel model = info.model;

            Count myInfo = countsByModel.get(model);
            if (myInfo == null) {
                myInfo = new Count(model);
                countsByModel.put(model, myInfo);
            }
            myInfo.count += info.count;
            myInfo.box.combine(info.box);
        }
    }

    public Box getBox() {
        return box;
    }

    public void getCenter(Tuple3d out) {
        box.getCenter(out);
    }

    public Point3d getCenter() {
        Point3d ret = new Point3d();
        getCenter(ret);
        return ret;
    }

    /**
     * Returns the bounding box of this model location.
     */
    public void getBoundingBox(Tuple3d min, Tuple3d size) {
        box.get(min, size);
    }

    /**
     * Returns {@link Count}s of models belonging to this ModelLocation, sorted by count.
     */
    public Count[] getCounts() {
        if (counts == null) {
            Collection<Count> col = countsByModel.values();
            counts = col.toArray(new Count[col.size()]);
            Arrays.sort(counts);
        }
        return counts;
    }

    /**
     * Returns the number of statistical locations added into this model location.
     */
    public int getCount() {
        return count;
    }

    @Override
    public int compareTo(ModelLocation other) {
        return other.count - count;
    }

    static ModelLocation createDefault() {
        ModelLocation ret = new ModelLocation();
        // The default covers ±100000 on each axis and has an empty counts array, so getCounts
        // returns it without sorting.
        ret.box.set(new Point3d(-100000, -100000, -100000), new Point3d(100000, 100000, 100000));
        ret.counts = new Count[0];
        return ret;
    }

    /**
     * Find clusters of statistical location data in the supplied list of ModelLocationData and
     * return them as sorted ModelLocation objects.
     * 
     * @param input ModelLocationData to create locations from.
     * @return Array of ModelLocation that describe the locations in the model, the most significant
     *         location defined by most incidents first
     */
    public static ModelLocation[] findSortedLocations(
        Collection<? extends ModelLocationData> input) {
        HashMap<Point3d, ModelLocation> cellCount = new HashMap<Point3d, ModelLocation>();
        // Only data whose box is smaller than 5000000 on its largest axis is grouped. If none
        // qualifies, the grouping is retried with effectively no size limit.
        groupByCell(input, 5000000, cellCount);
        if (cellCount.isEmpty()) {
            groupByCell(input, Double.MAX_VALUE, cellCount);
        }

        ArrayList<ModelLocation> cells = new ArrayList<ModelLocation>(cellCount.values());

        boolean merged = true;
        int mergedCount = 0;
        // Passes repeat until none merges, since a grown box can now intersect cells already
        // checked. Merged cells are set to null rather than removed so that indices stay stable.
        while (merged) {
            merged = false;
            for (int i = 0; i < cells.size(); i++) {
                ModelLocation a = cells.get(i);
                if (a != null) {
                    for (int j = i + 1; j < cells.size(); j++) {
                        ModelLocation b = cells.get(j);
                        if (b != null && a.intersects(b)) {
                            a.merge(b);
                            cells.set(j, null);
                            merged = true;
                            mergedCount++;
                        }
                    }
                }
            }
        }

        // mergedCount equals the number of null slots, so the array exactly fits the surviving
        // cells.
        ModelLocation lst[] = new ModelLocation[cells.size() - mergedCount];

        for (int i = 0, k = 0; i < cells.size(); i++) {
            ModelLocation a = cells.get(i);
            if (a != null) {
                lst[k++] = a;
            }
        }

        Arrays.sort(lst);

        // Empty or fully invalid input still yields one default location.
        if (lst.length == 0) {
            lst = new ModelLocation[] {
                ModelLocation.createDefault(),
            };
        }

        return lst;
    }

    private static void groupByCell(Collection<? extends ModelLocationData> input, double maxSize,
        HashMap<Point3d, ModelLocation> cellCount) {
        Point3d center = new Point3d();
        for (ModelLocationData counter : input) {
            if (counter.isValid() && counter.getBox().sizeLinf() < maxSize) {
                counter.getBox().getCenter(center);
                // Centres are scaled by 1e-6 and truncated, giving 1000000-unit cells. Example:
                // (2500000, -300000, 0) becomes (2, 0, 0). Truncation toward zero makes cell 0
                // span -1e6 to 1e6 on each axis.
                center.scale(1e-6);
                center.set((long) center.x, (long) center.y, (long) center.z);
                ModelLocation cell = cellCount.get(center);
                if (cell == null) {
                    cell = new ModelLocation();
                    // The key is copied because center is reused for every item.
                    cellCount.put(new Point3d(center), cell);
                }
                cell.addData(counter);
            }
        }
    }
}
