/*
 * Holds a rotation counter together with the category name and id in view and whether the screen
 * was rotated. The fields are public and are also exposed through setters.
 */
package com.lornetra.talriLia.model;

public class OrientationChangeState {
    public int orientationChangeCount;
    public String category;
    public long categoryId;
    /**
     * False unless set by the four-argument constructor or setScreenRotated.
     */
    public boolean screenRotated;

    public OrientationChangeState(int orientationChangeCount, String category, long categoryId) {
        this.orientationChangeCount = orientationChangeCount;
        this.category = category;
        this.categoryId = categoryId;
    }

    public OrientationChangeState(int orientationChangeCount, String category, long categoryId,
                                  boolean rotated) {
        this.orientationChangeCount = orientationChangeCount;
        this.category = category;
        this.categoryId = categoryId;
        this.screenRotated = rotated;
    }

    /**
     * Uses -1 as the count, so the first increaseOrientationChangeCount call yields 1.
     */
    public OrientationChangeState(String category, long categoryId) {
        this.orientationChangeCount = -1;
        this.category = category;
        this.categoryId = categoryId;
    }

    /**
     * Marks that no category is set with a null name and a categoryId of -1.
     */
    public OrientationChangeState(int orientationChangeCount) {
        this.orientationChangeCount = orientationChangeCount;
        this.category = null;
        this.categoryId = -1;
    }

    public int getOrientationChangeCount() {
        return orientationChangeCount;
    }

    public void setOrientationChangeCount(int orientationChangeCount) {
        this.orientationChangeCount = orientationChangeCount;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public long getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(long categoryId) {
        this.categoryId = categoryId;
    }

    public boolean isScreenRotated() {
        return screenRotated;
    }

    public void setScreenRotated(boolean screenRotated) {
        this.screenRotated = screenRotated;
    }

    /**
     * Restarts counting at 1 from any value of zero or below, so -1 or 0 become 1, while 3 becomes
     * 4. Returns the new count.
     */
    public int increaseOrientationChangeCount() {
        if (this.orientationChangeCount <= 0) {
            this.orientationChangeCount = 1;
        } else {
            ++this.orientationChangeCount;
        }

        return this.orientationChangeCount;
    }
}
