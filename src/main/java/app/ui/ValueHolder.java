/*
 * Mutable box for one value of type T; it holds null until setValue is called.
 */
package app.ui;

final class ValueHolder<T> {
   private T value;

   public ValueHolder() {
   }

   public final T getValue() {
      return this.value;
   }

   public final void setValue(T value) {
      this.value = value;
   }
}
