/*
 * A HashSet of string pairs whose equality and hash combine both strings. addPair adds a pair only
 * if no equal pair is already present and returns whether it did.
 */
package com.zendeno.agent.util;

import java.util.HashSet;

public class PairSet extends HashSet<PairSet.Pair>
{
    public boolean addPair(String first, String second) {
        return add(new Pair(first, second));
    }

    public static class Pair
    {
        private String first;
        private String second;

        public Pair(String first, String second)
        {
            this.first = first;
            this.second = second;
        }

        public String getFirst()
        {
            return first;
        }

        public String getSecond()
        {
            return second;
        }

        @Override
        public boolean equals(Object o)
        {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            Pair counterPair = (Pair) o;

            // first must not be null, since equals and hashCode call methods on it. second may be
            // null, and a null second equals only another null second.
            if (!first.equals(counterPair.first)) return false;
            if (second != null ? !second.equals(counterPair.second) : counterPair.second != null) return false;

            return true;
        }

        @Override
        public int hashCode()
        {
            int result = first.hashCode();
            result = 31 * result + (second != null ? second.hashCode() : 0);
            return result;
        }
    }
}
