/*
 * Exposes nine composable lambdas, each of which renders a different slot content composable with
 * no arguments. Every lambda is created once when the class loads, stored in a static field and
 * returned by a getter on the INSTANCE singleton, so all callers and recompositions receive the
 * same object. Each private render method follows one pattern: it asks the composer whether it may
 * skip, and only otherwise calls its content function. The integer keys tie each lambda to its
 * render method.
 */
package app.ui;

import androidx.compose.runtime.Composable;
import androidx.compose.runtime.ComposableTarget;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.internal.ComposableLambdaKt;
import androidx.compose.runtime.internal.FunctionKeyMeta;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class PanelSlots {
   /**
    * The getters read static fields, so this instance carries no state of its own and every
    * reference to it returns the same lambdas.
    */
   public static final PanelSlots INSTANCE = new PanelSlots();
   /**
    * The first argument equals the FunctionKeyMeta key on renderFirstSlot; the second, false, is
    * passed identically for all nine lambdas.
    */
   private static Function2<Composer, Integer, Unit> firstSlotLambda = (Function2) ComposableLambdaKt.composableLambdaInstance(
      -173556145, false, (Function2<Composer, Integer, Unit>) PanelSlots::renderFirstSlot
   );
   /**
    * Keyed to renderSecondSlot; each of the nine keys in this class differs from the others.
    */
   private static Function2<Composer, Integer, Unit> secondSlotLambda = (Function2) ComposableLambdaKt.composableLambdaInstance(
      -344855098, false, (Function2<Composer, Integer, Unit>) PanelSlots::renderSecondSlot
   );
   private static Function2<Composer, Integer, Unit> thirdSlotLambda = (Function2) ComposableLambdaKt.composableLambdaInstance(
      1149057351, false, (Function2<Composer, Integer, Unit>) PanelSlots::renderThirdSlot
   );
   /**
    * Key matches the FunctionKeyMeta key on renderFourthSlot.
    */
   private static Function2<Composer, Integer, Unit> fourthSlotLambda = (Function2) ComposableLambdaKt.composableLambdaInstance(
      -1651997496, false, (Function2<Composer, Integer, Unit>) PanelSlots::renderFourthSlot
   );
   private static Function2<Composer, Integer, Unit> fifthSlotLambda = (Function2) ComposableLambdaKt.composableLambdaInstance(
      -158085047, false, (Function2<Composer, Integer, Unit>) PanelSlots::renderFifthSlot
   );
   /**
    * Key matches the FunctionKeyMeta key on renderSixthSlot.
    */
   private static Function2<Composer, Integer, Unit> sixthSlotLambda = (Function2) ComposableLambdaKt.composableLambdaInstance(
      1335827402, false, (Function2<Composer, Integer, Unit>) PanelSlots::renderSixthSlot
   );
   private static Function2<Composer, Integer, Unit> seventhSlotLambda = (Function2) ComposableLambdaKt.composableLambdaInstance(
      -1465227445, false, (Function2<Composer, Integer, Unit>) PanelSlots::renderSeventhSlot
   );
   /**
    * Key matches the FunctionKeyMeta key on renderEighthSlot.
    */
   private static Function2<Composer, Integer, Unit> eighthSlotLambda = (Function2) ComposableLambdaKt.composableLambdaInstance(
      28685004, false, (Function2<Composer, Integer, Unit>) PanelSlots::renderEighthSlot
   );
   /**
    * Key matches the FunctionKeyMeta key on renderNinthSlot.
    */
   private static Function2<Composer, Integer, Unit> ninthSlotLambda = (Function2) ComposableLambdaKt.composableLambdaInstance(
      676846802, false, (Function2<Composer, Integer, Unit>) PanelSlots::renderNinthSlot
   );

   /**
    * Returns the shared static lambda rather than creating one, so its identity stays the same
    * across calls.
    */
   public final Function2<Composer, Integer, Unit> getFirstSlotLambda() {
      return firstSlotLambda;
   }

   public final Function2<Composer, Integer, Unit> getSecondSlotLambda() {
      return secondSlotLambda;
   }

   public final Function2<Composer, Integer, Unit> getThirdSlotLambda() {
      return thirdSlotLambda;
   }

   public final Function2<Composer, Integer, Unit> getFourthSlotLambda() {
      return fourthSlotLambda;
   }

   public final Function2<Composer, Integer, Unit> getFifthSlotLambda() {
      return fifthSlotLambda;
   }

   public final Function2<Composer, Integer, Unit> getSixthSlotLambda() {
      return sixthSlotLambda;
   }

   public final Function2<Composer, Integer, Unit> getSeventhSlotLambda() {
      return seventhSlotLambda;
   }

   public final Function2<Composer, Integer, Unit> getEighthSlotLambda() {
      return eighthSlotLambda;
   }

   public final Function2<Composer, Integer, Unit> getNinthSlotLambda() {
      return ninthSlotLambda;
   }

   /**
    * Render body for the first slot, run through firstSlotLambda with the composer and the
    * caller's change bits.
    */
   @Composable
   @ComposableTarget(applier = "androidx.compose.ui.UiComposable")
   @FunctionKeyMeta(key = -173556145, startOffset = 9138, endOffset = 9155)
   private static final Unit renderFirstSlot(Composer composer, int changed) {
      // The low two bits of changed carry the caller's change state, and bit 0 is also passed as a
      // separate flag. When shouldExecute returns false, the group is skipped and its prior output
      // kept.
      if (!composer.shouldExecute((changed & 3) != 2, changed & 1)) {
         composer.skipToGroupEnd();
         return Unit.INSTANCE;
      } else {
         // The call carries only the composer and 0 as change bits; no values are handed to the
         // slot content.
         FirstSlotContentKt.FirstSlotContent(composer, 0);
         return Unit.INSTANCE;
      }
   }

   /**
    * Same skip-or-render pattern as renderFirstSlot, delegating to SecondSlotContent.
    */
   @Composable
   @ComposableTarget(applier = "androidx.compose.ui.UiComposable")
   @FunctionKeyMeta(key = -344855098, startOffset = 9228, endOffset = 9248)
   private static final Unit renderSecondSlot(Composer composer, int changed) {
      if (!composer.shouldExecute((changed & 3) != 2, changed & 1)) {
         composer.skipToGroupEnd();
         return Unit.INSTANCE;
      } else {
         SecondSlotContentKt.SecondSlotContent(composer, 0);
         return Unit.INSTANCE;
      }
   }

   /**
    * Same pattern, delegating to ThirdSlotContent when not skipped.
    */
   @Composable
   @ComposableTarget(applier = "androidx.compose.ui.UiComposable")
   @FunctionKeyMeta(key = 1149057351, startOffset = 9317, endOffset = 9342)
   private static final Unit renderThirdSlot(Composer composer, int changed) {
      if (!composer.shouldExecute((changed & 3) != 2, changed & 1)) {
         composer.skipToGroupEnd();
         return Unit.INSTANCE;
      } else {
         ThirdSlotContentKt.ThirdSlotContent(composer, 0);
         return Unit.INSTANCE;
      }
   }

   /**
    * Same pattern, delegating to FourthSlotContent when not skipped.
    */
   @Composable
   @ComposableTarget(applier = "androidx.compose.ui.UiComposable")
   @FunctionKeyMeta(key = -1651997496, startOffset = 9419, endOffset = 9441)
   private static final Unit renderFourthSlot(Composer composer, int changed) {
      if (!composer.shouldExecute((changed & 3) != 2, changed & 1)) {
         composer.skipToGroupEnd();
         return Unit.INSTANCE;
      } else {
         FourthSlotContentKt.FourthSlotContent(composer, 0);
         return Unit.INSTANCE;
      }
   }

   /**
    * Same pattern, delegating to FifthSlotContent when not skipped.
    */
   @Composable
   @ComposableTarget(applier = "androidx.compose.ui.UiComposable")
   @FunctionKeyMeta(key = -158085047, startOffset = 9514, endOffset = 9534)
   private static final Unit renderFifthSlot(Composer composer, int changed) {
      if (!composer.shouldExecute((changed & 3) != 2, changed & 1)) {
         composer.skipToGroupEnd();
         return Unit.INSTANCE;
      } else {
         FifthSlotContentKt.FifthSlotContent(composer, 0);
         return Unit.INSTANCE;
      }
   }

   /**
    * Same pattern, delegating to SixthSlotContent when not skipped.
    */
   @Composable
   @ComposableTarget(applier = "androidx.compose.ui.UiComposable")
   @FunctionKeyMeta(key = 1335827402, startOffset = 9607, endOffset = 9627)
   private static final Unit renderSixthSlot(Composer composer, int changed) {
      if (!composer.shouldExecute((changed & 3) != 2, changed & 1)) {
         composer.skipToGroupEnd();
         return Unit.INSTANCE;
      } else {
         SixthSlotContentKt.SixthSlotContent(composer, 0);
         return Unit.INSTANCE;
      }
   }

   /**
    * Same pattern, delegating to SeventhSlotContent when not skipped.
    */
   @Composable
   @ComposableTarget(applier = "androidx.compose.ui.UiComposable")
   @FunctionKeyMeta(key = -1465227445, startOffset = 9700, endOffset = 9725)
   private static final Unit renderSeventhSlot(Composer composer, int changed) {
      if (!composer.shouldExecute((changed & 3) != 2, changed & 1)) {
         composer.skipToGroupEnd();
         return Unit.INSTANCE;
      } else {
         SeventhSlotContentKt.SeventhSlotContent(composer, 0);
         return Unit.INSTANCE;
      }
   }

   /**
    * Same pattern, delegating to EighthSlotContent when not skipped.
    */
   @Composable
   @ComposableTarget(applier = "androidx.compose.ui.UiComposable")
   @FunctionKeyMeta(key = 28685004, startOffset = 9792, endOffset = 9809)
   private static final Unit renderEighthSlot(Composer composer, int changed) {
      if (!composer.shouldExecute((changed & 3) != 2, changed & 1)) {
         composer.skipToGroupEnd();
         return Unit.INSTANCE;
      } else {
         EighthSlotContentKt.EighthSlotContent(composer, 0);
         return Unit.INSTANCE;
      }
   }

   /**
    * Same pattern, delegating to NinthSlotContent; like the others it passes 0 as change bits.
    */
   @Composable
   @ComposableTarget(applier = "androidx.compose.ui.UiComposable")
   @FunctionKeyMeta(key = 676846802, startOffset = 9929, endOffset = 9951)
   private static final Unit renderNinthSlot(Composer composer, int changed) {
      if (!composer.shouldExecute((changed & 3) != 2, changed & 1)) {
         composer.skipToGroupEnd();
         return Unit.INSTANCE;
      } else {
         NinthSlotContentKt.NinthSlotContent(composer, 0);
         return Unit.INSTANCE;
      }
   }
}
