package com.zendeno.agent.probe.jdbc;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

/** The rules by which literals in the text of a non-prepared statement become '?'. */
class SqlLiteralMaskerTest {

    @Test
    void stringLiteralsWithTheirEscapesBecomeOneMark() {
        assertEquals("SELECT * FROM T WHERE A = ? AND B = ?",
                SqlLiteralMasker.mask("SELECT * FROM T WHERE A = 'O''Brien' AND B = 'a\\'b'", false));
    }

    @Test
    void numbersAreMaskedOnlyWhereATokenStarts() {
        assertEquals("UPDATE T2 SET C1 = ?, C2 = ?, C3 = ?, C4 = C4-? WHERE H = ?",
                SqlLiteralMasker.mask("UPDATE T2 SET C1 = 42, C2 = -1.5e3, C3 = .5f, C4 = C4-1 WHERE H = 0x1F", false));
        assertEquals("SELECT 1A, 0xZ FROM T", SqlLiteralMasker.mask("SELECT 1A, 0xZ FROM T", false));
        assertEquals("SELECT * FROM T WHERE A =\t?\tAND B = ?\r\n", SqlLiteralMasker.mask("SELECT * FROM T WHERE A =\t42\tAND B = 7\r\n", false));
    }

    @Test
    void doubleQuotedTextIsMaskedOnlyWhenAsked() {
        String sql = "SELECT \"Name\" FROM T WHERE X = 3";
        assertEquals("SELECT ? FROM T WHERE X = ?", SqlLiteralMasker.mask(sql, true));
        assertEquals("SELECT \"Name\" FROM T WHERE X = ?", SqlLiteralMasker.mask(sql, false));
    }

    @Test
    void textWithoutLiteralsIsReturnedAsItIs() {
        String sql = "SELECT A FROM T WHERE B = ?";
        assertSame(sql, SqlLiteralMasker.mask(sql, true));
        assertNull(SqlLiteralMasker.mask(null, true));
    }
}
