package es.selbezo.pret.c200.mc.c241;

import es.selbezo.pret.c200.mc.Modulo2024;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * El módulo de cálculo 2024 (c241) sobre ficheros: el tercer retenido lleva la
 * reducción por rendimientos del trabajo mayor desde julio de 2024.
 */
class ModuloCalculoTest {

	@TempDir
	Path dir;

	@Test
	void entradaCorrectaDaSalidaSelladaYReglaRotaDaSuError() throws Exception {
		// Both versions apply the tipo to the same 18000.00: 5.07 % gives 912.60 here, and 6.33 %
		// gives 1139.40 in c240.
		Modulo2024.comprobar(ModuloCalculo::main, ModuloCalculo::procesarFicheroXML, dir,
				List.of("12.82", "18.70", "5.07"), List.of("4487.00", "4940.00", "912.60"));
	}
}
