/*
 * Turns Hibernate Criteria API objects into short strings such as "name like ?" or "(a=? or b>?)",
 * with values shown as '?'. A static initializer looks up private fields and methods of the
 * criterion classes by name and leaves null for anything it cannot find. describeCriterion then
 * picks a branch by the suffix of the object's class name, reads those members and recurses into
 * nested criteria. CriteriaImpl and CriterionEntry objects are handed to the CriteriaImplProvider,
 * which calls back into describeIterator and describeCriterion. Cases that cannot be handled fall
 * back to toString().
 */
package com.zendeno.agent.callee.context.persistence;

import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.util.ReflectionUtil;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Iterator;

/**
 * Holds only static lookups and helpers, used through describeCriterion and describeIterator.
 */
class HibernateCriteriaHelper {
    /**
     * Shared by the four subquery branches: these SubqueryExpression fields are read from
     * instances of its subclasses.
     */
    private static final Field subqueryCriteriaImpl;
    private static final Field subqueryQuantifier;
    private static final Field subqueryOperator;

    // properties

    private static final Field propertySubqueryPropertyName;
    private static final Field propertyNamesField;

    // expressions

    private static final Field simplePropertyName;
    private static final Field simpleOperator;
    private static final Field naturalIdConjunction;
    private static final Field likePropertyName;
    private static final Field inPropertyName;
    private static final Field betweenPropertyName;
    private static final Field notCriterion;
    private static final Field ilikePropertyName;
    private static final Field sizePropertyName;
    private static final Field sizeOperator;

    // logical expressions

    private static final Field logicalLhs;
    private static final Field logicalRhs;
    private static final Field logicalOperator;

    // conjunctions

    private static final Field junctionOperator;
    private static final Field junctionCriteria;
    private static final Method getNatureMethod;
    private static final Method conditionsMethod;

    static {
        Field criteriaImplField = null;
        Field quantField = null;
        Field opField = null;
        // The three subquery fields are found in one try, so a failure leaves that field and the
        // later ones null; each branch below checks every field it reads.
        try {
            Class c = Class.forName("org.hibernate.criterion.SubqueryExpression");
            criteriaImplField = ReflectionUtil.findField(c, "criteriaImpl").value;
            quantField = ReflectionUtil.findField(c, "quantifier").value;
            opField = ReflectionUtil.findField(c, "op").value;
        } catch (Throwable ignored) {
        }
        subqueryCriteriaImpl = criteriaImplField;
        subqueryQuantifier = quantField;
        subqueryOperator = opField;

        // properties

        Field propNameField = null;
        try {
            Class c = Class.forName("org.hibernate.criterion.PropertySubqueryExpression");
            propNameField = ReflectionUtil.findField(c, "propertyName").value;
        } catch (Throwable ignored) {
        }
        propertySubqueryPropertyName = propNameField;

        Field propNamesField = null;
        try {
            Class c = Class.forName("org.hibernate.criterion.PropertiesSubqueryExpression");
            propNamesField = ReflectionUtil.findField(c, "propertyNames").value;
        } catch (Throwable ignored) {
        }
        propertyNamesField = propNamesField;

        // expressions

        Field simplePropNameField = null;
        Field simpleOpField = null;
        try {
            Class c = Class.forName("org.hibernate.criterion.SimpleExpression");
            simplePropNameField = ReflectionUtil.findField(c, "propertyName").value;
            simpleOpField = ReflectionUtil.findField(c, "op").value;
        } catch (Throwable ignored) {
        }
        simplePropertyName = simplePropNameField;
        simpleOperator = simpleOpField;

        Field conjunctionField = null;
        try {
            Class c = Class.forName("org.hibernate.criterion.NaturalIdentifier");
            conjunctionField = ReflectionUtil.findField(c, "conjunction").value;
        } catch (Throwable ignored) {
        }
        naturalIdConjunction = conjunctionField;

        Field likePropertyNameField = null;
        try {
            Class c = Class.forName("org.hibernate.criterion.LikeExpression");
            likePropertyNameField = ReflectionUtil.findField(c, "propertyName").value;
        } catch (Throwable ignored) {
        }
        likePropertyName = likePropertyNameField;

        Field inPropertyNameField = null;
        try {
            Class c = Class.forName("org.hibernate.criterion.InExpression");
            inPropertyNameField = ReflectionUtil.findField(c, "propertyName").value;
        } catch (Throwable ignored) {
        }
        inPropertyName = inPropertyNameField;

        Field betweenPropertyNameField = null;
        try {
            Class c = Class.forName("org.hibernate.criterion.BetweenExpression");
            betweenPropertyNameField = ReflectionUtil.findField(c, "propertyName").value;
        } catch (Throwable ignored) {
        }
        betweenPropertyName = betweenPropertyNameField;

        Field criterionField = null;
        try {
            Class c = Class.forName("org.hibernate.criterion.NotExpression");
            criterionField = ReflectionUtil.findField(c, "criterion").value;
        } catch (Throwable ignored) {
        }
        notCriterion = criterionField;

        Field ilikePropertyNameField = null;
        try {
            Class c = Class.forName("org.hibernate.criterion.IlikeExpression");
            ilikePropertyNameField = ReflectionUtil.findField(c, "propertyName").value;
        } catch (Throwable ignored) {
        }
        ilikePropertyName = ilikePropertyNameField;

        Field sizePropertyNameField = null;
        Field sizeOperatorField = null;
        try {
            Class c = Class.forName("org.hibernate.criterion.SizeExpression");
            sizePropertyNameField = ReflectionUtil.findField(c, "propertyName").value;
            sizeOperatorField = ReflectionUtil.findField(c, "op").value;
        } catch (Throwable ignored) {
        }
        sizePropertyName = sizePropertyNameField;
        sizeOperator = sizeOperatorField;

        // logical expressions

        Field lhsField = null;
        Field rhsField = null;
        Field opField2 = null;
        try {
            Class c = Class.forName("org.hibernate.criterion.LogicalExpression");
            lhsField = ReflectionUtil.findField(c, "lhs").value;
            rhsField = ReflectionUtil.findField(c, "rhs").value;
            opField2 = ReflectionUtil.findField(c, "op").value;
        } catch (Throwable ignored) {
        }
        logicalLhs = lhsField;
        logicalRhs = rhsField;
        logicalOperator = opField2;

        // conjunctions

        Field criteriaField = null;
        Field opField3 = null;
        Method getNatureMethod1 = null;
        Method conditionsMethod1 = null;
        // If a field lookup here throws, the methods after it stay null too; describeCriterion
        // uses the criteria/op pair when both were found and the getNature/conditions pair
        // otherwise.
        try {
            Class c = Class.forName("org.hibernate.criterion.Junction");
            criteriaField = ReflectionUtil.findField(c, "criteria").value;
            opField3 = ReflectionUtil.findField(c, "op").value;
            getNatureMethod1 = ReflectionUtil.findMethod(c, "getNature", new Class[0]).value;
            conditionsMethod1 = ReflectionUtil.findMethod(c, "conditions", new Class[0]).value;
        } catch (Throwable ignored) {
        }
        junctionCriteria = criteriaField;
        junctionOperator = opField3;
        getNatureMethod = getNatureMethod1;
        conditionsMethod = conditionsMethod1;
    }

    /**
     * Null prints as "null". Class names are matched by suffix and case-sensitively, so
     * IlikeExpression does not fall into the earlier LikeExpression test. A branch whose members
     * were not found, or whose read throws, falls through to toString().
     */
    public static String describeCriterion(Object criterion, CriteriaImplProvider provider) {
        if (criterion == null) {
            return "null";
        }
        try {
            String className = criterion.getClass().getName();
            if (className.endsWith("CriteriaImpl")) {
                return provider.describeCriteriaImpl(criterion);
            } else if (className.endsWith("CriterionEntry")) {
                return provider.describeCriterionEntry(criterion);
            } else if (className.endsWith("SimpleExpression")) {
                if (simplePropertyName != null && simpleOperator != null) {
                    // For property "age" and op ">" this gives "age>?"; a null op prints as
                    // "null".
                    return (String) simplePropertyName.get(criterion) + String.valueOf(simpleOperator.get(criterion)) + '?';
                }
            } else if (className.endsWith("IdentifierEqExpression")) {
                return "id = ?";
            } else if (className.endsWith("NaturalIdentifier")) {
                if (naturalIdConjunction != null) {
                    // Describes the conjunction the natural-id restriction holds rather than the
                    // restriction itself.
                    return describeCriterion(naturalIdConjunction.get(criterion), provider);
                }
            } else if (className.endsWith("LikeExpression")) {
                if (likePropertyName != null) {
                    return likePropertyName.get(criterion) + " like ?";
                }
            } else if (className.endsWith("InExpression")) {
                if (inPropertyName != null) {
                    return inPropertyName.get(criterion) + " in ?";
                }
            } else if (className.endsWith("BetweenExpression")) {
                if (betweenPropertyName != null) {
                    return betweenPropertyName.get(criterion) + " between ? and ?";
                }
            } else if (className.endsWith("NotExpression")) {
                if (notCriterion != null) {
                    return "not " + describeCriterion(notCriterion.get(criterion), provider);
                }
            } else if (className.endsWith("IlikeExpression")) {
                if (ilikePropertyName != null) {
                    return ilikePropertyName.get(criterion) + " ilike ?";
                }
            } else if (className.endsWith("SizeExpression")) {
                if (sizePropertyName != null && sizeOperator != null) {
                    return sizePropertyName.get(criterion) + ".size" + sizeOperator.get(criterion) + '?';
                }
            } else if (className.endsWith("LogicalExpression")) {
                if (logicalLhs != null && logicalRhs != null && logicalOperator != null) {
                    // With lhs describing to "a=?", rhs to "b>?" and an op field printing "or",
                    // the result is "(a=? or b>?)".
                    return '(' + describeCriterion(logicalLhs.get(criterion), provider) + ' ' +
                            logicalOperator.get(criterion) + ' ' + describeCriterion(logicalRhs.get(criterion), provider) + ')';
                }
            } else if (className.endsWith("Conjunction") || className.endsWith("Disjunction")) {
                if (junctionOperator != null && junctionCriteria != null) {
                    // The criteria field is cast to a Collection and its members are joined with
                    // the op text between spaces; a null collection throws and the criterion ends
                    // as toString().
                    Iterator iterator = ((Collection) junctionCriteria.get(criterion)).iterator();
                    return '(' + joinIterator(" " + junctionOperator.get(criterion) + " ", iterator, provider) + ')';
                } else if (getNatureMethod != null && conditionsMethod != null) {
                    // The nature is lower-cased to give the operator, so a nature printing "AND"
                    // joins members with " and "; a null nature yields the empty string.
                    Object nature = getNatureMethod.invoke(criterion, ReflectionUtil.NO_ARGS);
                    if (nature == null) {
                        return "";
                    }
                    String operator = nature.toString().toLowerCase();
                    Iterable conditions = (Iterable) conditionsMethod.invoke(criterion, ReflectionUtil.NO_ARGS);
                    return '(' + joinIterable(' ' + operator + ' ', conditions, provider) + ')';
                }
            } else if (className.endsWith("SimpleSubqueryExpression")) {
                if (subqueryOperator != null && subqueryQuantifier != null && subqueryCriteriaImpl != null) {
                    // Renders "? ", then op and quantifier, each followed by a space when present,
                    // then the subquery in parentheses. With op "=" and no quantifier this is "? =
                    // (Person:[][])".
                    return "? " + describeOperand(subqueryOperator.get(criterion)) +
                            describeOperand(subqueryQuantifier.get(criterion)) +
                            '(' + describeCriterion(subqueryCriteriaImpl.get(criterion), provider) + ')';
                }
            } else if (className.endsWith("ExistsSubqueryExpression")) {
                if (subqueryQuantifier != null && subqueryCriteriaImpl != null) {
                    return describeOperand(subqueryQuantifier.get(criterion)) + '(' +
                            describeCriterion(subqueryCriteriaImpl.get(criterion), provider) + ')';
                }
            } else if (className.endsWith("PropertySubqueryExpression")) {
                if (propertySubqueryPropertyName != null && subqueryOperator != null && subqueryQuantifier != null &&
                        subqueryCriteriaImpl != null) {
                    return propertySubqueryPropertyName.get(criterion) + " " +
                            describeOperand(subqueryOperator.get(criterion)) +
                            describeOperand(subqueryQuantifier.get(criterion)) +
                            '(' + describeCriterion(subqueryCriteriaImpl.get(criterion), provider) + ')';
                }
            } else if (className.endsWith("PropertiesSubqueryExpression")) {
                if (propertyNamesField != null && subqueryOperator != null && subqueryQuantifier != null &&
                        subqueryCriteriaImpl != null) {
                    // Each property name goes through describeCriterion, which matches no suffix
                    // for a String and so returns the name itself; names are joined with commas.
                    return '(' + joinArray(",", (String[]) propertyNamesField.get(criterion), provider) + ") " +
                            describeOperand(subqueryOperator.get(criterion)) +
                            describeOperand(subqueryQuantifier.get(criterion)) +
                            '(' + describeCriterion(subqueryCriteriaImpl.get(criterion), provider) + ')';
                }
            }
        } catch (Throwable throwable) {
            ProbeHandler.handleThrowable(throwable);
        }
        // return toString() for all other criteria
        return criterion.toString();
    }

    /**
     * Adds a trailing space to a present operand so consecutive operands stay separated, and drops
     * a null one entirely.
     */
    private static String describeOperand(Object operand) {
        if (operand == null) {
            return "";
        }
        return operand + " ";
    }

    /**
     * A null or empty array gives the empty string; otherwise the delimiter goes only between
     * elements.
     */
    private static String joinArray(String delimiter, Object[] array, CriteriaImplProvider provider) {
        if (array == null || array.length == 0) {
            return "";
        }
        StringBuilder result = new StringBuilder();
        result.append(describeCriterion(array[0], provider));
        for (int i = 1; i < array.length; i++) {
            result.append(delimiter).append(describeCriterion(array[i], provider));
        }
        return result.toString();
    }

    /**
     * A null iterable gives the empty string instead of failing.
     */
    private static String joinIterable(String delimiter, Iterable iterable, CriteriaImplProvider provider) {
        if (iterable == null) {
            return "";
        }
        return joinIterator(delimiter, iterable.iterator(), provider);
    }

    /**
     * Items a, b and c joined with " or " become "a or b or c"; a null or exhausted iterator gives
     * "".
     */
    private static String joinIterator(String delimiter, Iterator iterator, CriteriaImplProvider provider) {
        if (iterator == null) {
            return "";
        }
        StringBuilder result = new StringBuilder();
        if (iterator.hasNext()) {
            result.append(describeCriterion(iterator.next(), provider));
        }
        while (iterator.hasNext()) {
            result.append(delimiter).append(describeCriterion(iterator.next(), provider));
        }
        return result.toString();
    }

    /**
     * Unlike joinIterator, this wraps the items in brackets with ", " between them and returns
     * "[]" when there are none; the iterator must not be null. describeCriteriaImpl uses this form
     * for subcriteria and expression entries.
     */
    static String describeIterator(Iterator iterator, CriteriaImplProvider provider) {
        if (!iterator.hasNext()) {
            return "[]";
        } else {
            StringBuilder result = new StringBuilder();
            result.append('[');
            while (true) {
                result.append(describeCriterion(iterator.next(), provider));
                if (!iterator.hasNext())
                    return result.append(']').toString();
                result.append(", ");
            }
        }
    }

    /**
     * Implemented by Hibernate4ContextImpl, which keeps the CriteriaImpl lookups; exceptions
     * thrown by describeCriterionEntry are caught inside describeCriterion.
     */
    public interface CriteriaImplProvider {
        String describeCriteriaImpl(Object criteria);

        String describeCriterionEntry(Object criterionEntry) throws InvocationTargetException, IllegalAccessException;
    }
}
