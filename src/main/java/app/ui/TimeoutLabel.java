package app.ui;

import androidx.compose.material3.TextKt;
import androidx.compose.runtime.Composable;
import androidx.compose.runtime.ComposableTarget;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.internal.ComposableLambdaKt;
import androidx.compose.runtime.internal.FunctionKeyMeta;
import androidx.compose.ui.unit.TextUnitKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function3;

/**
 * One lambda that renders a timeout in milliseconds as a 12 sp label.
 */
public final class TimeoutLabel {
   public static final TimeoutLabel INSTANCE = new TimeoutLabel();
   private static Function3<Long, Composer, Integer, Unit> timeoutLabelLambda = (Function3) ComposableLambdaKt.composableLambdaInstance(
      657266305, false, (Function3<Long, Composer, Integer, Unit>) TimeoutLabel::renderTimeoutLabel
   );

   public final Function3<Long, Composer, Integer, Unit> getTimeoutLabelLambda() {
      return timeoutLabelLambda;
   }

   @Composable
   @ComposableTarget(applier = "androidx.compose.ui.UiComposable")
   @FunctionKeyMeta(key = 657266305, startOffset = 3306, endOffset = 3387)
   private static final Unit renderTimeoutLabel(long timeoutMs, Composer composer, int changed) {
      // Uses the same probe as the icon lambdas: 4 if timeoutMs changed, 2 if not.
      if ((changed & 6) == 0) {
         changed |= composer.changed(timeoutMs) ? 4 : 2;
      }

      if (!composer.shouldExecute((changed & 19) != 18, changed & 1)) {
         composer.skipToGroupEnd();
      } else {
         String label;
         // -1 marks a custom timeout
         if (timeoutMs == -1L) {
            label = "Custom";
         } else {
            // Integer division truncates toward zero: 1500 gives "1s", 999 gives "0s", and -2500
            // gives "-2s".
            label = timeoutMs / 1000 + "s";
         }

         // 24576 marks the 12 sp font size as static. 262126 = 262143 - 1 - 16 sets every default
         // bit except bits 0 and 4, so only the text and font size are taken as given.
         TextKt.Text_Nvy7gAk(
            label,
            null,
            0L,
            null,
            TextUnitKt.getSp(12),
            null,
            null,
            null,
            0L,
            null,
            null,
            0L,
            0,
            false,
            0,
            0,
            null,
            null,
            composer,
            24576,
            0,
            262126
         );
      }

      return Unit.INSTANCE;
   }
}
