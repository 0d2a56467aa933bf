package es.selbezo.pret.c200.c211.api.srv;

import es.selbezo.pret.c200.api.bean.PerceptorBean;

import java.io.File;

/**
 *
 * Interfaz del servicio de cálculo de retenciones para los ficheros aeat_retenciones_entrada.xsd
 * 
 */
public interface CalculoRetencionesXMLSrv {

	/**
	 * <pre>
	 * Realiza el cálculo de las retenciones y deja los resultados en el fichero de retorno del servicio
	 * 
	 * Los ficheros que se le pasan son los del esquema aeat_retenciones_entrada.xsd.
	 * 
	 * </pre>
	 * 
	 * @param entrada Datos de entrada del cálculo
	 * @param modelo Estructura de datos, necesaria para comunicar, si es necesario, los errores y avisos
	 * 
	 * @return El path donde se encontrará el fichero con los errores de validación o cálculo,
	 *  o com una marca de error si hubiera podido escribir en el fichero de retorno del cálculo. 
	 *  Si todo ha ido correctamente el fichero depositado cumple con el XSD aeat_retenciones_salida.xsd
	 * El nombre del path es total: con directorio y extensión para que pueda ser tratado por el cliente.
	 */
	String procesar(File entrada, PerceptorBean modelo);
	
	/**
	 * <pre>
	 * Devuelve el número de retenedores con datos leídos
	 * 
	 * </pre>
	 * 
	 * @param modelo Estructura de datos, necesaria para devolver la información pedida
	 * 
	 * @return El número de retenedores o null si no hay datos calculados
	 * 
	 */
	Integer getNumeroRetenedores(PerceptorBean modelo);
	
	/**
	 * <pre>
	 * Devuelve el número total de retenidos con datos leídos
	 * 
	 * </pre>
	 * 
	 * @param modelo Estructura de datos, necesaria para devolver la información pedida
	 * 
	 * @return El número total de retenidos o null si no hay datos calculados
	 * 
	 */
	Integer getNumeroRetenidos(PerceptorBean modelo);
	
	/**
	 * <pre>
	 * Devuelve si se han encontrado errores tanto de proceso como de entrada
	 * 
	 * </pre>
	 * 
	 * @param modelo Estructura de datos, necesaria para devolver la información pedida
	 * 
	 * @return true si hubiese error o null si no hay datos calculados o false si no hay error de cálculo
	 * 
	 */
	Boolean getErrorCalculo(PerceptorBean modelo);

	/**
	 * <pre>
	 * Devuelve el path donde se encontrará el fichero cálculo reslizado con la información en el fichero aeat_retenciones_salida.xsd
	 * 
	 * </pre>
	 * @param modelo Estructura de datos, necesaria para devolver la información pedida
	 * 
	 * @return La información o null. En caso de no ser null el fichero debería existir
	 * El nombre del path es total: con directorio y extensión para que pueda ser usado por el cliente.
	 */
	File getSalida(PerceptorBean modelo);
	
}
