/*
 * Middle level of the Section, Lecture, Item tree. It holds the same scalar fields as Item plus a
 * Children list of Items, and a Section's Children list holds Lectures. Because Lecture, Item and
 * ArrayList are all Serializable, writing a Lecture carries its whole Item list along with it.
 */
package com.nornelin.math.three.android.objects;

import java.io.Serializable;
import java.util.ArrayList;

public class Lecture implements Serializable {
    public int Count;
    /**
     * Package-private, unlike the public fields, so code outside this package reaches it only
     * through getChildren and setChildren. It stays null until setChildren runs.
     */
    ArrayList<Item> Children;
    public int CourseId;
    public int SectionId;
    public int SortOrder;
    public int ParentId;
    public int Status;
    public String Description;
    public String ImageUrl;
    public String Name;
    public String MetaData;
    public String SectionMetas;
    public String Type;


    public Lecture() {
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

    /**
     * Returns the stored list itself, so a caller that adds or removes Items changes this Lecture.
     * On a fresh Lecture it returns null.
     */
    public ArrayList<Item> getChildren() {
        return Children;
    }

    /**
     * Keeps the caller's list reference rather than copying it, so later changes the caller makes
     * to that list show up here too.
     */
    public void setChildren(ArrayList<Item> children) {
        Children = children;
    }

    public int getCourseId() {
        return CourseId;
    }

    public void setCourseId(int courseId) {
        CourseId = courseId;
    }

    public int getSectionId() {
        return SectionId;
    }

    public void setSectionId(int sectionId) {
        SectionId = sectionId;
    }

    public int getSortOrder() {
        return SortOrder;
    }

    public void setSortOrder(int sortOrder) {
        SortOrder = sortOrder;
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

    public String getName() {
        return Name;
    }

    public void setName(String name) {
        Name = name;
    }

    public String getMetaData() {
        return MetaData;
    }

    public void setMetaData(String metaData) {
        MetaData = metaData;
    }

    public String getSectionMetas() {
        return SectionMetas;
    }

    public void setSectionMetas(String sectionMetas) {
        SectionMetas = sectionMetas;
    }
}
