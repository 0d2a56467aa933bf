package es.selbezo.pret.c200.api;

import es.selbezo.adht.jdit.api.infra.Service;
import es.selbezo.pret.c200.api.srv.CalculoRetencionesSrv;

/**
 * Factoría de los servicios registrados del bundle c200.
 */
public class PRET_C200_Factory {

	/**
	 * Not instantiable; static access only.
	 */
	private PRET_C200_Factory() {

	}

	public static CalculoRetencionesSrv getCalculoRetencionesSrv() {
		// Looked up on every call, not cached.
		return Service.<CalculoRetencionesSrv>get(CalculoRetencionesSrv.class);
	}

}
