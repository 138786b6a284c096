package app.ui;

import androidx.compose.runtime.Composable;
import androidx.compose.runtime.ComposableTarget;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.internal.ComposableLambdaKt;
import androidx.compose.runtime.internal.FunctionKeyMeta;
import androidx.compose.ui.graphics.Color;
import androidx.compose.ui.unit.Dp;

import ge.devtool.app.ui.chrome.ConductorChromeTokens;
import ge.devtool.app.ui.chrome.ConductorIcons;
import ge.devtool.app.ui.chrome.ConductorIconsKt;
import ge.devtool.app.ui.chrome.IconDef;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function3;

/**
 * Toolbar icon lambdas. The project and changes icons take their color as an argument. The close,
 * secondary and more icons always use the dim text color.
 */
public final class ToolbarIcons {
   public static final ToolbarIcons INSTANCE = new ToolbarIcons();
   /**
    * Each key here matches the FunctionKeyMeta key of its render target (ProjectIcon, ChangesIcon
    * or a render method below). Keep each pair equal when editing.
    */
   private static Function3<Color, Composer, Integer, Unit> projectIconLambda = (Function3) ComposableLambdaKt.composableLambdaInstance(-1200800334, false, ProjectIcon.INSTANCE);
   private static Function3<Color, Composer, Integer, Unit> changesIconLambda = (Function3) ComposableLambdaKt.composableLambdaInstance(-1162119305, false, ChangesIcon.INSTANCE);
   private static Function2<Composer, Integer, Unit> closeIconLambda = (Function2) ComposableLambdaKt.composableLambdaInstance(1174969211, false, (Function2<Composer, Integer, Unit>) ToolbarIcons::renderCloseIcon);
   private static Function2<Composer, Integer, Unit> secondaryIconLambda = (Function2) ComposableLambdaKt.composableLambdaInstance(-661362944, false, (Function2<Composer, Integer, Unit>) ToolbarIcons::renderSecondaryIcon);
   private static Function2<Composer, Integer, Unit> moreIconLambda = (Function2) ComposableLambdaKt.composableLambdaInstance(-2055736127, false, (Function2<Composer, Integer, Unit>) ToolbarIcons::renderMoreIcon);

   public final Function3<Color, Composer, Integer, Unit> getProjectIconLambda() {
      return projectIconLambda;
   }

   public final Function3<Color, Composer, Integer, Unit> getChangesIconLambda() {
      return changesIconLambda;
   }

   public final Function2<Composer, Integer, Unit> getCloseIconLambda() {
      return closeIconLambda;
   }

   public final Function2<Composer, Integer, Unit> getSecondaryIconLambda() {
      return secondaryIconLambda;
   }

   public final Function2<Composer, Integer, Unit> getMoreIconLambda() {
      return moreIconLambda;
   }

   /**
    * Draws the close icon at 15 dp with no content description.
    */
   @Composable
   @ComposableTarget(applier = "androidx.compose.ui.UiComposable")
   @FunctionKeyMeta(key = 1174969211, startOffset = 3995, endOffset = 4204)
   private static final Unit renderCloseIcon(Composer composer, int changed) {
      // With no parameters, only the force bit and the low two bits matter. changed = 2 skips,
      // while changed = 0 or 3 runs the body.
      if (!composer.shouldExecute((changed & 3) != 2, changed & 1)) {
         composer.skipToGroupEnd();
         return Unit.INSTANCE;
      } else {
         // 384 marks the third argument, the 15 dp size, as static. The final 18 (bits 1 and 4)
         // lets the second and fifth arguments take their defaults.
         ConductorIconsKt.Icon_PP81a7o(ConductorIcons.INSTANCE.getToolbarClose(), null, Dp.constructor_impl((float)15), Color.box_impl(ConductorChromeTokens.INSTANCE.getTextDim(composer, 6)), null, composer, IconDef.$stable | 384, 18);
         return Unit.INSTANCE;
      }
   }

   /**
    * Draws the secondary toolbar icon at 12 dp. It uses the same flags as the close icon; only the
    * icon and size differ.
    */
   @Composable
   @ComposableTarget(applier = "androidx.compose.ui.UiComposable")
   @FunctionKeyMeta(key = -661362944, startOffset = 4387, endOffset = 4506)
   private static final Unit renderSecondaryIcon(Composer composer, int changed) {
      if (!composer.shouldExecute((changed & 3) != 2, changed & 1)) {
         composer.skipToGroupEnd();
         return Unit.INSTANCE;
      } else {
         ConductorIconsKt.Icon_PP81a7o(ConductorIcons.INSTANCE.getToolbarSecondary(), null, Dp.constructor_impl((float)12), Color.box_impl(ConductorChromeTokens.INSTANCE.getTextDim(composer, 6)), null, composer, IconDef.$stable | 384, 18);
         return Unit.INSTANCE;
      }
   }

   /**
    * Draws the more icon at 12 dp, in the same way as the secondary icon.
    */
   @Composable
   @ComposableTarget(applier = "androidx.compose.ui.UiComposable")
   @FunctionKeyMeta(key = -2055736127, startOffset = 5714, endOffset = 5823)
   private static final Unit renderMoreIcon(Composer composer, int changed) {
      if (!composer.shouldExecute((changed & 3) != 2, changed & 1)) {
         composer.skipToGroupEnd();
         return Unit.INSTANCE;
      } else {
         ConductorIconsKt.Icon_PP81a7o(ConductorIcons.INSTANCE.getMore(), null, Dp.constructor_impl((float)12), Color.box_impl(ConductorChromeTokens.INSTANCE.getTextDim(composer, 6)), null, composer, IconDef.$stable | 384, 18);
         return Unit.INSTANCE;
      }
   }
}
