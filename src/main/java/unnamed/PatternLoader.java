/*
 * Loads every pattern listed by PatternRegistry and turns each one of type 0 into a RecipePattern.
 * When recalcPrices is set, it first refreshes that pattern's ingredient prices for the given
 * warehouse, then returns the resulting documents as an array. A pattern that throws
 * ArithmeticException while being built or priced is skipped and logged. When localSession is
 * true, the session is closed at the end, even on failure.
 */
package unnamed;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;

public class PatternLoader {
    static DataRecord[] loadPatterns(int addDocId, boolean recalcPrices, Integer whId, ImportLog logger, Session session, boolean localSession)
        throws DataException, DatabaseException {
        ArrayList patterns = new ArrayList();
        try {
            HashMap patternMapping = PatternRegistry.loadAll(session, false);
            Iterator it = patternMapping.keySet().iterator();
            while (it.hasNext()) {
                Integer localPosId = (Integer)it.next();
                
                PatternEntry patternEntry = (PatternEntry)patternMapping.get(localPosId);
                // A key that maps to null is skipped without loading anything.
                if (patternEntry == null) {
                    continue;
                }
                DataRecord localPattern = PatternRegistry.loadPattern(patternEntry.getId().intValue(), addDocId, session, false);
                try {
                    // Starts at 0, so a pattern with no TypWzorca field is treated as a recipe.
                    int patternType = 0;
                    if ((localPattern != null) && (localPattern.has("TypWzorca")))
                        patternType = localPattern.getInt("TypWzorca");
                    if (patternType == 0) {

                        RecipePattern recipe = new RecipePattern(localPattern);
                        // whId is unboxed only here, so it must be non-null when recalcPrices is
                        // true.
                        if (recalcPrices)
                            recipe.recalcPrices(whId.intValue(), session);
                        patterns.add(recipe.toDocument());
                    }
                } catch (ArithmeticException e) {
                    // The logged reason is a zero product quantity. Only this pattern is dropped,
                    // and the loop goes on to the next key.
                    if (logger != null)logger.log(Level.INFO, "Ilość towaru przychodowego na recepturze jest równa 0! - wzorzec nie zostanie zaimportowany");
                }

            }
            DataRecord[] result = new DataRecord[patterns.size()];
            patterns.toArray(result);
            return result;
        } finally {
            // Placed in finally, so it runs on the normal return and also when a DataException or
            // DatabaseException leaves the method.
            if (localSession)
                session.close();
        }
    }
}
