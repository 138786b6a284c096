/*
 * Three save states, declared in the order REVIEW, SAVED, NONE.
 */
package app.ui;

public enum ReviewSaveState {
   REVIEW,
   SAVED,
   NONE;
}
