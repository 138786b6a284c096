/*
 * Supplies two ready-made composable lambdas for a panel header: one draws the close glyph, the
 * other shows the "⌘," key hint. Each lambda is built once in a static field from a private render
 * method. It is exposed through a getter on the INSTANCE singleton, so callers reuse the same
 * object on every composition.
 */
package app.ui;

import androidx.compose.runtime.Composable;
import androidx.compose.runtime.ComposableTarget;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.internal.ComposableLambdaKt;
import androidx.compose.runtime.internal.FunctionKeyMeta;

import ge.devtool.app.ui.chrome.ConductorAtomsKt;
import ge.devtool.app.ui.chrome.ConductorChromeTokens;
import ge.devtool.app.ui.chrome.ConductorIcons;
import ge.devtool.app.ui.chrome.ConductorIconsKt;
import ge.devtool.app.ui.chrome.IconDef;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class PanelHeaderIcons {
   public static final PanelHeaderIcons INSTANCE = new PanelHeaderIcons();
   /**
    * The integer passed here equals the FunctionKeyMeta key on renderCloseIcon, which pairs this
    * lambda with its body.
    */
   private static Function2<Composer, Integer, Unit> closeIconLambda = (Function2) ComposableLambdaKt.composableLambdaInstance(-1943818808, false, (Function2<Composer, Integer, Unit>) PanelHeaderIcons::renderCloseIcon);
   /**
    * Keyed like renderShortcutHint's FunctionKeyMeta; the two keys in this class differ.
    */
   private static Function2<Composer, Integer, Unit> shortcutHintLambda = (Function2) ComposableLambdaKt.composableLambdaInstance(76317104, false, (Function2<Composer, Integer, Unit>) PanelHeaderIcons::renderShortcutHint);

   public final Function2<Composer, Integer, Unit> getCloseIconLambda() {
      return closeIconLambda;
   }

   public final Function2<Composer, Integer, Unit> getShortcutHintLambda() {
      return shortcutHintLambda;
   }

   @Composable
   @ComposableTarget(applier = "androidx.compose.ui.UiComposable")
   @FunctionKeyMeta(key = -1943818808, startOffset = 6395, endOffset = 6497)
   private static final Unit renderCloseIcon(Composer composer, int changed) {
      // The body is skipped when the caller's change bits report nothing changed and the composer
      // permits skipping; skipToGroupEnd then keeps what was emitted before.
      if (!composer.shouldExecute((changed & 3) != 2, changed & 1)) {
         composer.skipToGroupEnd();
         return Unit.INSTANCE;
      } else {
         // Draws the close glyph, passing 13F and the dim text colour read from the chrome tokens
         // for this composer.
         ConductorIconsKt.Icon_PP81a7o(ConductorIcons.INSTANCE.getClose(), null, 13F, ConductorChromeTokens.INSTANCE.getTextDim(composer, 6), null, composer, IconDef.$stable | 384, 18);
         return Unit.INSTANCE;
      }
   }

   @Composable
   @ComposableTarget(applier = "androidx.compose.ui.UiComposable")
   @FunctionKeyMeta(key = 76317104, startOffset = 6774, endOffset = 6791)
   private static final Unit renderShortcutHint(Composer composer, int changed) {
      if (!composer.shouldExecute((changed & 3) != 2, changed & 1)) {
         composer.skipToGroupEnd();
         return Unit.INSTANCE;
      } else {
         // Emits the "⌘," hint with no other content.
         ConductorAtomsKt.KeyHint("⌘,", null, composer, 6, 2);
         return Unit.INSTANCE;
      }
   }
}
