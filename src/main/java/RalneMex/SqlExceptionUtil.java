/*
 * Builds JDBC exceptions. It appends WarningInfo items to an SQLWarning chain, turns any exception
 * into an SQLException, and fills a URL pattern taken from driver settings.
 */
package RalneMex;

import java.sql.SQLException;
import java.sql.SQLWarning;
import java.util.List;

public class SqlExceptionUtil {
   public static SQLWarning appendWarnings(SQLWarning exceptions, List<WarningInfo> warnings) {
      SQLWarning last;
      // Walks to the last warning so new ones are appended after any existing chain; with a null
      // chain, last stays null and the first new warning becomes the returned head.
      for(last = exceptions; last != null && last.getNextWarning() != null; last = last.getNextWarning()) {
         ;
      }

      if (warnings != null) {
         for(int i = 0; i < warnings.size(); ++i) {
            WarningInfo info = warnings.get(i);
            SQLWarning warning = new SQLWarning(info.getReason(), info.getSqlState(), info.getVendorCode(), info.getInnerException());
            if (last != null) {
               last.setNextWarning(warning);
            } else {
               exceptions = warning;
            }

            last = warning;
         }
      }

      return exceptions;
   }

   public static String normalizeUrl(String url) throws SQLException {
      // The pattern, by default "${Server}:${Port}/${Database}", is lower-cased before being
      // passed with the URL to applyUrlPattern.
      return StringUtil.applyUrlPattern(url, DriverSettings.current.get(SettingKey.JdbcDbUrlPattern, "${Server}:${Port}/${Database}").toLowerCase());
   }

   public static SQLException toSqlException(Exception anyException) {
      if (anyException == null) {
         return null;
      } else {
         Throwable innerException = anyException;
         int errorCode = 0;

         SQLException result = null;
         // Walks the cause chain: the first SqlErrorHolder supplies the SQLException outright.
         // Otherwise each CoreException's parsed code overwrites the previous one, so the deepest
         // one wins unless its parse throws. With no holder found, a new error is built from the
         // formatted top exception and that code.
         do {
            if (innerException instanceof SqlErrorHolder) {
               result = ((SqlErrorHolder)innerException).toSqlException();
               break;
            }

            if (innerException instanceof CoreException) {
               try {
                  errorCode = StringUtil.parseInt(((CoreException)innerException).getCode(), 0);
               } catch (CoreException ignored) {
               }
            }

            innerException = innerException.getCause();
         } while(innerException != null);

         if (result == null) {
            result = createErrorWithCode(ErrorMessages.format(anyException), errorCode);
         }

         return result;
      }
   }

   public static SQLException createError(String message) {
      return createErrorWithCode(message, 0);
   }

   public static SQLException createErrorWithCode(String message, int errorCode) {
      // Every error built here carries SQL state HY000.
      return new SQLException(message, "HY000", errorCode);
   }
}
