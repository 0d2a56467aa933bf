/*
 * Contract that processes one input file into a string result and exposes counts, an error flag
 * and the output file.
 */
package es.selbezo.pret.c170.api.srv;

import java.io.File;

public interface CalculoRetencionesXMLSrv {

	public String procesar(File entd);

	public Integer getNumeroRetenedores();

	public Integer getNumeroRetenidos();

	public Boolean getErrorCalculo();
	
	File getSalida();

}
