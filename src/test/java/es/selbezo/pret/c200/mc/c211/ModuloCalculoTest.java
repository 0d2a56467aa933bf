package es.selbezo.pret.c200.mc.c211;

import java.util.List;

/**
 * El módulo de cálculo 2021 revisado (c211): las pruebas de c210 con su módulo y su tipo máximo (47 %).
 */
class ModuloCalculoTest extends es.selbezo.pret.c200.mc.c210.ModuloCalculoTest {

	/**
	 * Without this override the inherited tests would run c210's module.
	 */
	@Override
	protected void lanzar(String[] args) {
		ModuloCalculo.main(args);
	}

	@Override
	protected List<String> tipoEImporteMaximos() {
		return List.of("47.00", "73500.00");
	}
}
