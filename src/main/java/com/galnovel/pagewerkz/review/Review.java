/*
 * Holds one review row's data, set once in the constructor and read through getters only, since no
 * setters exist. Through Parent, the expandable list reads its student rows from getChildList and
 * its starting state from isInitiallyExpanded.
 */
package com.galnovel.pagewerkz.review;

import com.bignerdranch.expandablerecyclerview.model.Parent;

import java.util.List;

/**
 * One assignment in the review list, with its students as the child rows. Dates are the server's
 * ISO strings; closeDate may be the literal "null", isClose is "true" when ended, and color is a
 * palette index as text.
 */
public class Review implements Parent<Student> {

    private String idAssignment;
    private String idBook;
    private String bookname;
    private String zip;
    private String idActivity;
    private String activityName;
    private String classname;
    private String dueDate;
    private String color;
    private String isClose;
    private String closeDate;
    /**
     * The list is stored as given, not copied, so later changes the caller makes to it show up as
     * this row's children.
     */
    private List<Student> childList;

    /**
     * The constructor takes eleven strings and then the list, in field order. Because all eleven
     * share one type, swapped arguments compile without error, so keep each caller in this order.
     */
    public Review(String idAssignment, String idBook, String bookname, String zip, String idActivity, String activityName, String classname, String dueDate, String color, String isClose, String closeDate, List<Student> childList) {
        this.idAssignment = idAssignment;
        this.idBook = idBook;
        this.bookname = bookname;
        this.zip = zip;
        this.idActivity = idActivity;
        this.activityName = activityName;
        this.classname = classname;
        this.dueDate = dueDate;
        this.color = color;
        this.isClose = isClose;
        this.closeDate = closeDate;
        this.childList = childList;
    }

    public String getIdAssignment() {
        return idAssignment;
    }

    public String getIdBook() {
        return idBook;
    }

    public String getBookname() {
        return bookname;
    }

    /**
     * The book's folder name.
     */
    public String getZip() {
        return zip;
    }

    public String getIdActivity() {
        return idActivity;
    }

    public String getActivityName() {
        return activityName;
    }

    public String getClassname() {
        return classname;
    }

    public String getDueDate() {
        return dueDate;
    }

    public String getColor() {
        return color;
    }

    public String getIsClose() {
        return isClose;
    }

    public String getCloseDate() {
        return closeDate;
    }

    /**
     * The expandable list builds one child row for each student in this list.
     */
    @Override
    public List<Student> getChildList() {
        return childList;
    }

    /**
     * Returning false makes every review start collapsed until the user expands it.
     */
    @Override
    public boolean isInitiallyExpanded() {
        return false;
    }
}
