/*
 * Partidas are stored and read by key, optionally with an index for a partida that repeats, next
 * to the ascendiente and descendiente lists built with its factory methods. The same object
 * carries the state of processing one XML file: input, output and error files, counters, the
 * current retenedor and retenido indexes, status flags, and the StAX readers and writers for that
 * file. Validation errors collect in a list that borrarErr empties.
 */
package es.selbezo.pret.c200.api.bean;

import es.selbezo.pret.c200.api.staxi.IEscribirError;
import es.selbezo.pret.c200.api.staxi.IEscribirSalida;
import es.selbezo.pret.c200.api.staxi.ILeeRetenedor;
import es.selbezo.pret.c200.api.staxi.ILeeRetenido;

import java.io.File;
import java.io.Serializable;
import java.math.BigDecimal;
import java.util.List;

/**
 * Modelo de datos del perceptor común a todas las versiones c200: las partidas
 * del cálculo (por su clave, ver {@link PerceptorBeanTipos}), los errores y el
 * estado del proceso de un fichero XML.
 */
public interface PerceptorBean extends Serializable {

	Object getValor(final String key);

	/**
	 * Reads the same keys as getValor, returned as a BigDecimal.
	 */
	BigDecimal getValorAsBigDecimal(final String key);

	void setValor(final String key, final Object value);

	/**
	 * The indexed forms address one occurrence of a repeated partida by its position i.
	 */
	Object getValor(final String key, int i);

	void setValor(final String key, final Object value, int i);

	AscendienteBean createAscendienteBean(final Integer discapacidad, final Integer convivencia, final Integer anyoNacimiento, final boolean movilidadReducidaEnSituacionesAnteriore);

	DescendienteBean createDescendienteBean(final Integer discapacidad, final Integer anyoAdopcion, final boolean porEntero, final Integer anyoNacimiento, final boolean movilidadReducidaEnSituacionesAnteriore);

	/**
	 * The no-argument factories return beans whose fields can then be set through the bean
	 * setters.
	 */
	AscendienteBean createAscendienteBean();

	DescendienteBean createDescendienteBean();

	/**
	 * Borra las partidas del perceptor; no toca el estado del proceso.
	 */
	void borraDatos();

	List<DescendienteBean> getDescendientes();

	List<AscendienteBean> getAscendientes();

	/**
	 * Deja constancia de un paso del desarrollo del cálculo.
	 * @param desarrollo texto del paso
	 */
	void escribirDesarrollo(final String desarrollo);

	// Estado del proceso de un fichero XML

	File getFicheroSalida();

	void setFicheroSalida(File ficheroSalida);

	File getFicheroError();

	void setFicheroError(File ficheroError);

	String getNombreFicheroEntrada();

	void setNombreFicheroEntrada(String nombreFicheroEntrada);

	int[] getCuantosRetenidos();

	void setCuantosRetenidos(int[] cuantosRetenidos);

	int getNuneroRetenedorese();

	void setNuneroRetenedorese(int numeroRetenedores);

	int getNumRetenidos();

	void setNumRetenidos(int numRetenidos);

	boolean isErrorImportacion();

	void setErrorImportacion(boolean errorImportacion);

	boolean isTenemosError();

	void setTenemosError(boolean tenemosError);

	boolean isComprobandoSalida();

	void setComprobandoSalida(boolean comprobandoSalida);

	int getErroresImportacion();

	void setErroresImportacion(int erroresImportacion);

	/**
	 * The staxi reader and writer objects are kept on the model and read back through these
	 * getters.
	 */
	ILeeRetenedor getStaxReto();

	void setStaxReto(ILeeRetenedor staxReto);

	ILeeRetenido getStaxReti();

	void setStaxReti(ILeeRetenido staxReti);

	IEscribirSalida getStax();

	void setStax(IEscribirSalida stax);

	IEscribirError getStaxE();

	void setStaxE(IEscribirError staxE);

	boolean isCerradaSalidaPorError();

	void setCerradaSalidaPorError(boolean cerradaSalidaPorError);

	boolean isHuboErroresAntes();

	void setHuboErroresAntes(boolean huboErroresAntes);

	boolean isErrorValidacion();

	void setErrorValidacion(boolean errorValidacion);

	boolean isAbiertoRetenedor();

	void setAbiertoRetenedor(boolean abiertoRetenedor);

	int getIndiceRetenedor();

	void setIndiceRetenedor(int indiceRetenedor);

	int getIndiceRetenido();

	void setIndiceRetenido(int indiceRetenido);

	File getFicheroSalidaCalculo();

	void setFicheroSalidaCalculo(File ficheroSalidaCalculo);

	int getNumeroRetenedoresCalculo();

	void setNumeroRetenedoresCalculo(int numeroRetenedoresCalculo);

	int getNumeroRetenidosCalculo();

	void setNumeroRetenidosCalculo(int numeroRetenidosCalculo);

	// Errores de validación

	void setErr(ErrorValidacionBean error);

	/**
	 * The list of validation errors held by the model; borrarErr clears it.
	 */
	List<ErrorValidacionBean> getErr();

	void borrarErr();
}
