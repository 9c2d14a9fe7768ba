/*
 * Top of the Section, Lecture, Item tree: Children holds Lectures, and each Lecture holds Items.
 * It repeats the scalar fields of the lower levels and adds two boolean flags, one for
 * subscription and one for downloading. The whole tree is Serializable, so writing a Section
 * writes every nested Lecture and Item as well.
 */
package com.nornelin.math.three.android.objects;

import java.io.Serializable;
import java.util.ArrayList;

public class Section implements Serializable {
    public int Count;
    /**
     * Package-private and null on a fresh Section. getChildren hands out this same list and
     * setChildren stores the caller's reference without copying it.
     */
    ArrayList<Lecture> Children;
    public int CourseId;
    public int SectionId;
    public int ParentId;
    public int Status;
    public int SortOrder;
    public String Description;
    public String ImageUrl;
    public String Name;
    public String MetaData;
    public String SectionMetas;
    public String Type;
    /**
     * The field and its getter share the name isSubscription, which Java allows because fields and
     * methods are kept apart. The setter is named setSubscription.
     */
    public boolean isSubscription;
    /**
     * Not transient, so serializing a Section records this flag too, and a copy written while it
     * is true reads back true.
     */
    public boolean isDownloading;

    public Section() {
    }

    public boolean isSubscription() {
        return isSubscription;
    }

    public void setSubscription(boolean subscription) {
        isSubscription = subscription;
    }

    public String getType() {
        return Type;
    }

    public void setType(String type) {
        Type = type;
    }

    public int getCount() {
        return Count;
    }

    public void setCount(int count) {
        Count = count;
    }

    public String getSectionMetas() {
        return SectionMetas;
    }

    public void setSectionMetas(String sectionMetas) {
        SectionMetas = sectionMetas;
    }

    public int getCourseId() {
        return CourseId;
    }

    public void setCourseId(int courseId) {
        CourseId = courseId;
    }

    public String getMetaData() {
        return MetaData;
    }

    /**
     * The only setter here that filters: null is ignored. With MetaData "a", setMetaData(null)
     * leaves "a", so clearing it takes a direct write to the public field.
     */
    public void setMetaData(String metaData) {
        if (metaData!=null) MetaData = metaData;
    }

    public String getName() {
        return Name;
    }

    public void setName(String name) {
        Name = name;
    }

    public int getParentId() {
        return ParentId;
    }

    public void setParentId(int parentId) {
        ParentId = parentId;
    }

    public String getImageUrl() {
        return ImageUrl;
    }

    public void setImageUrl(String imageUrl) {
        ImageUrl = imageUrl;
    }

    public int getSectionId() {
        return SectionId;
    }

    public void setSectionId(int sectionId) {
        SectionId = sectionId;
    }

    public String getDescription() {
        return Description;
    }

    public void setDescription(String description) {
        Description = description;
    }

    public int getSortOrder() {
        return SortOrder;
    }

    public void setSortOrder(int sortOrder) {
        SortOrder = sortOrder;
    }

    public ArrayList<Lecture> getChildren() {
        return Children;
    }

    public void setChildren(ArrayList<Lecture> children) {
        Children = children;
    }

    public int getStatus() {
        return Status;
    }

    public void setStatus(int status) {
        Status = status;
    }

    public boolean isDownloading() {
        return isDownloading;
    }

    public void setDownloading(boolean downloading) {
        isDownloading = downloading;
    }
}
