/*
 * Converts ConnectionState values to string keys and back, pairing Connected with "flow",
 * PipelineRef with "pipeline" and ChainRef with "chain". The public encode and decode methods only
 * delegate to the private helpers.
 */
package app.ui;

import kotlin.NoWhenBranchMatchedException;
import kotlin.text.StringsKt;

public final class SourceKeyCodec {
   // Keys have the form "<type>:<id>".
   private static final String formatSourceRef(ConnectionState sourceRef) {
      if (sourceRef instanceof ConnectionState.Connected) {
         return "flow:" + sourceRef.getId();
      } else if (sourceRef instanceof ConnectionState.PipelineRef) {
         return "pipeline:" + sourceRef.getId();
      } else {
         if (!(sourceRef instanceof ConnectionState.ChainRef)) {
            // Any other ConnectionState subtype fails here instead of producing a key.
            throw new NoWhenBranchMatchedException();
         }
         return "chain:" + sourceRef.getId();
      }
   }

   private static final ConnectionState parseSourceRef(String sourceKey) {
      // Splits at the first colon, so "chain:a:b" yields ChainRef("a:b"). With no colon, both
      // parts are empty.
      String type = StringsKt.substringBefore(sourceKey, ':', "");
      String id = StringsKt.substringAfter(sourceKey, ':', "");
      // An empty id or an unknown type gives null, so "flow:" decodes to null.
      return id.length() == 0 ? null : (type.equals("flow") ? new ConnectionState.Connected(id) : (type.equals("pipeline") ? new ConnectionState.PipelineRef(id) : (type.equals("chain") ? new ConnectionState.ChainRef(id) : null)));
   }

   public static final ConnectionState decodeSourceRef(String value) {
      return parseSourceRef(value);
   }

   public static final String encodeSourceRef(ConnectionState value) {
      return formatSourceRef(value);
   }
}
