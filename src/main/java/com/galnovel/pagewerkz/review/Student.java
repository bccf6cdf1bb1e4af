/*
 * Holds one child entry under a review: a type code, plus submission and user details stored as
 * strings. The full constructor fills every field except activityName, and the short one sets only
 * the type, name and user id, leaving the other fields null. ReviewViewHolder reads the type and
 * idUser to pick the students still awaiting submission.
 */
package com.galnovel.pagewerkz.review;

public class Student {

    String feedback;

    public String getFeedback() {
        return feedback;
    }

    public void setFeedback(String feedback) {
        this.feedback = feedback;
    }

    public String getTotalSubmit() {
        return TotalSubmit;
    }

    public void setTotalSubmit(String totalSubmit) {
        TotalSubmit = totalSubmit;
    }

    String TotalSubmit;
    public String getReturned() {
        return Returned;
    }

    public void setReturned(String returned) {
        Returned = returned;
    }

    String Returned;

    /**
     * Compared against SUBMIT_TYPE and AWAIT_TYPE; ReviewViewHolder selects children whose type
     * equals AWAIT_TYPE.
     */
    int type;
    String activityName;

    public static final int SUBMIT_TYPE = 3;
    /**
     * Type value for a student still awaiting submission.
     */
    public static final int AWAIT_TYPE = 4;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }


    public String getActivityName() {
        return activityName;
    }

    public void setActivityName(String activityName) {
        this.activityName = activityName;
    }

    public String getBase() {
        return base;
    }

    public void setBase(String base) {
        this.base = base;
    }

    String base;
    String idSubmission;
    String idUser;
    String score;
    String studentname;
    String submittedDate;

    public String getIdSubmission() {
        return idSubmission;
    }

    public void setIdSubmission(String idSubmission) {
        this.idSubmission = idSubmission;
    }

    public String getIdUser() {
        return idUser;
    }

    public void setIdUser(String idUser) {
        this.idUser = idUser;
    }

    public String getScore() {
        return score;
    }

    public void setScore(String score) {
        this.score = score;
    }

    public String getStudentname() {
        return studentname;
    }

    public void setStudentname(String studentname) {
        this.studentname = studentname;
    }

    public String getSubmittedDate() {
        return submittedDate;
    }

    public void setSubmittedDate(String submittedDate) {
        this.submittedDate = submittedDate;
    }

    public String getFinished() {
        return Finished;
    }

    public void setFinished(String finished) {
        Finished = finished;
    }

    public String getDownloaded() {
        return Downloaded;
    }

    public void setDownloaded(String downloaded) {
        Downloaded = downloaded;
    }

    String Finished;
    String Downloaded;

    /**
     * Assigns its twelve arguments to the matching fields in order. activityName is left null
     * until setActivityName is called.
     */
    public Student(int type,String base, String idSubmission, String idUser, String score, String studentname, String submittedDate, String finished, String downloaded,String returned, String totalSubmit, String feedback) {
        this.type = type;
        this.base = base;
        this.idSubmission = idSubmission;
        this.idUser = idUser;
        this.score = score;
        this.studentname = studentname;
        this.submittedDate = submittedDate;
        Finished = finished;
        Downloaded = downloaded;
        Returned = returned;
        TotalSubmit = totalSubmit;
        this.feedback = feedback;
    }

    /**
     * Short form: base, idSubmission, score, submittedDate, Finished, Downloaded, Returned,
     * TotalSubmit, feedback and activityName all stay null, so their getters return null.
     */
    public Student(int type,String Name,String idUser){
        this.type = type;
        this.studentname = Name;
        this.idUser = idUser;
    }
}
