/*
 * Leaf of the Section, Lecture, Item tree: a Lecture's Children list holds these. It carries the
 * same scalar fields as Lecture and Section (ids, sort order, status, texts, type) but no child
 * list. Every field is a public int or String, reachable directly or through an accessor pair.
 */
package com.nornelin.math.three.android.objects;

import java.io.Serializable;

/**
 * Serializable with no declared serialVersionUID, so the runtime derives one from the class's
 * structure. Adding, removing or retyping a field changes that value, and Items serialized before
 * the change then fail to read back. Every field is an int or a String, so no field blocks
 * serialization.
 */
public class Item implements Serializable {

    public int Count;
    public int CourseId;
    public String Description;
    public String ImageUrl;
    public String MetaData;
    public String Name;
    public int ParentId;
    public int SectionId;
    public String SectionMetas;
    public int SortOrder;
    public int Status;
    public String Type;

    /**
     * Leaves the ints at 0 and the Strings null until setters or direct field writes fill them.
     */
    public Item() {

    }

    public int getCount() {
        return Count;
    }

    public void setCount(int count) {
        Count = count;
    }

    public int getSortOrder() {
        return SortOrder;
    }

    public void setSortOrder(int sortOrder) {
        SortOrder = sortOrder;
    }

    public int getSectionId() {
        return SectionId;
    }

    public void setSectionId(int sectionId) {
        SectionId = sectionId;
    }

    public int getParentId() {
        return ParentId;
    }

    public void setParentId(int parentId) {
        ParentId = parentId;
    }

    public int getStatus() {
        return Status;
    }

    public void setStatus(int status) {
        Status = status;
    }

    public int getCourseId() {
        return CourseId;
    }

    public void setCourseId(int courseId) {
        CourseId = courseId;
    }

    public String getDescription() {
        return Description;
    }

    public void setDescription(String description) {
        Description = description;
    }

    public String getImageUrl() {
        return ImageUrl;
    }

    public void setImageUrl(String imageUrl) {
        ImageUrl = imageUrl;
    }

    public String getMetaData() {
        return MetaData;
    }

    public void setMetaData(String metaData) {
        MetaData = metaData;
    }

    public String getName() {
        return Name;
    }

    public void setName(String name) {
        Name = name;
    }

    public String getSectionMetas() {
        return SectionMetas;
    }

    public void setSectionMetas(String sectionMetas) {
        SectionMetas = sectionMetas;
    }

    public String getType() {
        return Type;
    }

    public void setType(String type) {
        Type = type;
    }
}
