/*
 * Declares a service that processes a retentions XML file into an output or error file and reads
 * back the counts, error status and resulting file from the PerceptorBean.
 */
package es.selbezo.pret.c200.c241.api.srv;

import es.selbezo.pret.c200.api.bean.PerceptorBean;

import java.io.File;

public interface CalculoRetencionesXMLSrv {
	
	public String procesar(File ficheroEntrada, PerceptorBean perceptor);

	public Integer getNumeroRetenedores(PerceptorBean perceptor);

	public Integer getNumeroRetenidos(PerceptorBean perceptor);

	public Boolean getErrorCalculo(PerceptorBean perceptor);

	public File getSalida(PerceptorBean perceptor);
}
