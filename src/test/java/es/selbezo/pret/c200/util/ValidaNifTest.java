/*
 * Checks ValidaNif's NIF classification, its validity flag and its name rules against fixed
 * examples.
 */
package es.selbezo.pret.c200.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ValidaNifTest {

	/**
	 * JUnit creates a new test instance for each method, so this validator is fresh in each test
	 * but shared by every comprobar call within it.
	 */
	private final ValidaNif vn = new ValidaNif();

	/**
	 * isOk is read right after checkNif and is expected to report that call's result; a tipo of -1
	 * means the string has no NIF shape at all.
	 */
	private void comprobar(String nif, int tipo, boolean ok) {
		assertEquals(tipo, vn.checkNif(nif), nif);
		assertEquals(ok, vn.isOk(), nif);
	}

	@Test
	void personasFisicas() {
		comprobar("00000004G", ValidaNif.DNI, true);
		comprobar("12345678Z", ValidaNif.DNI, true);
		comprobar("12345678A", ValidaNif.DNI, false);
		comprobar("X1234567L", ValidaNif.NIE, true);
		comprobar("Y1234567X", ValidaNif.NIE, true);
		comprobar("Z1234567A", ValidaNif.NIE, false);
		comprobar("K1234567L", ValidaNif.KLM, true);
		for (int tipo : new int[] {ValidaNif.DNI, ValidaNif.NIE, ValidaNif.KLM}) {
			assertTrue(vn.esPersonaFisica(tipo, false));
		}
	}

	@Test
	void entidades() {
		// A y B: control siempre cifra; P: siempre letra; G: cualquiera de los dos
		comprobar("A58818501", ValidaNif.ENTIDAD, true);
		// The same digits as the valid A58818501, but with a letter where A requires a digit.
		comprobar("A5881850A", ValidaNif.ENTIDAD, false);
		comprobar("P1234567D", ValidaNif.ENTIDAD, true);
		comprobar("P12345674", ValidaNif.ENTIDAD, false);
		comprobar("B12345674", ValidaNif.ENTIDAD, true);
		comprobar("G1234567D", ValidaNif.ENTIDAD, true);
		comprobar("G12345674", ValidaNif.ENTIDAD, true);
		assertFalse(vn.esPersonaFisica(ValidaNif.ENTIDAD, false));
	}

	@Test
	void sinFormaDeNif() {
		// Empty, eight characters, ten characters, a leading I, and a letter among the digits all
		// give -1 with isOk false.
		for (String nif : new String[] {"", "1234567Z", "12345678ZZ", "I1234567A", "X12A4567L"}) {
			comprobar(nif, -1, false);
		}
		assertFalse(vn.esPersonaFisica(-1, false));
	}

	@Test
	void nombreSegunTipo() {
		assertTrue(ValidaNif.validaNombre(ValidaNif.DNI, "ESPAÑOL ESPAÑOL JUAN"));
		assertTrue(ValidaNif.validaNombre(ValidaNif.DNI, "O'NEILL-GARCIA, J."));
		assertFalse(ValidaNif.validaNombre(ValidaNif.DNI, "EMPRESA 2000"));
		assertTrue(ValidaNif.validaNombre(ValidaNif.ENTIDAD, "EMPRESA 2000 S&L"));
		assertFalse(ValidaNif.validaNombre(ValidaNif.ENTIDAD, "empresa"));
	}
}
