package es.selbezo.pret.c170.imp.srv;

import es.selbezo.pret.c170.api.PRET_C170_Factory;
import es.selbezo.pret.c170.api.bean.PerceptorBean;
import es.selbezo.pret.c170.api.srv.CalculoRetencionesSrv;
import es.selbezo.pret.c170.api.srv.CalculoRetencionesXMLSrv;
import es.selbezo.pret.c170.api.srv.ValidarLeerFicheroSrv;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Implementación del servicio {@link CalculoRetencionesXMLSrv}: procesamiento de XML con varios retenedores/retenidos
 *
 */
public class CalculoRetencionesXMLSrvImpl implements CalculoRetencionesXMLSrv {
	
	/**
	 * Bean del Retenedor
	 * 
	 *
	 */
	class RetenedorBeanImpl {
		/**
		 * NIF del Retenedor
		 */
		String nif;
		/**
		 * Nombre del Retenedor
		 */
		String nombre;
		
		/**
		 * @return the nif
		 */
		public String getNif() {
			return nif;
		}
		/**
		 * @param nif the nif to set
		 */
		public void setNif(String nif) {
			this.nif = nif;
		}
		
		/**
		 * @return the nombre
		 */
		public String getNombre() {
			return nombre;
		}
		/**
		 * @param nombre the nombre to set
		 */
		public void setNombre(String nombre) {
			this.nombre = nombre;
		}
		
	}
	
	/**
	 * Flag que indica si hubo errores en el cálculo
	 */
	private boolean huboErroresAntes;
	
	/**
	 * Índice del retenedor cuando se leen los registros del xml de entrada
	 */
	private int indiceRetenedor;
	
	/**
	 * Índice del perceptor cuando se leen los registros del xml de entrada
	 */
	private int indiceRetenido;
	
	/**
	 * Flag que indica si existen errores en el cálculo de un retenido, y por tanto 
	 * se ha cerrado la salida correcta y se debe abrir una salida con errores
	 */
	private boolean cerradaSalidaPorError;
	
	/**
	 * Fla que indica si se ha abierto o cerrado el Retenedor
	 */
	private boolean abiertoRetenedor;
	
	/**
	 * Fichero de salida
	 */
	private File ficheroSalida;
	
	/**
	 * Número de retenidos procesados
	 */
	private int numRetenidos;
	
	/**
	 * Número total de retenedores
	 */
	private int numRetenedores;
	
	/**
	 * Inicialización de variables miembro de la clase
	 */
	public CalculoRetencionesXMLSrvImpl() {
		huboErroresAntes = false;
		indiceRetenedor = 0;
		indiceRetenido = 0;
		// Starts true so that getErrorCalculo reports an error until at least one retenido has
		// been written to the correct output by generarXMLSalida.
		cerradaSalidaPorError = true;
		abiertoRetenedor = false;
		ficheroSalida = null;
		numRetenidos = 0;
		numRetenedores = 0;
	}
	
	/* (non-Javadoc)
	 * @see es.selbezo.pret.c170.api.srv.CalculoRetencionesXMLSrv#procesar(java.io.File)
	 */
	@Override
	public String procesar(File xml) {
		// Resets the state of a previous call so the same instance can process several files. The
		// counters are overwritten further down instead.
		cerradaSalidaPorError = true;
		huboErroresAntes = false;
		// This flag is set only in validarEsquema, so it must be cleared here for each new file.
		errorValidacion = false;
		abiertoRetenedor = false;
		indiceRetenedor = 0;
		indiceRetenido = 0;
		ficheroSalida = null;
		// If the system property "mc" is set, the implementations are created directly instead of
		// through the factory.
		CalculoRetencionesSrv retencionesSrv = (System.getProperty("mc") != null) ? new CalculoRetencionesSrvImpl() : PRET_C170_Factory.getCalculoRetencionesSrv();
		ValidarLeerFicheroSrv validaFicheroSrv = (System.getProperty("mc") != null) ? new ValidarLeerFicheroSrvImpl() : PRET_C170_Factory.getValidarFicheroSrv();

		//Se inicializa el servicio de validación
		validaFicheroSrv.inicializaValidador();
		
		FileInputStream fiso = null;
		FileInputStream fisi = null;
		
		// Validación del XML de entrada contra el esquema
		if(validarEsquema(xml, validaFicheroSrv)) {
			//Creación de un objeto perceptor vacío
			PerceptorBean per = retencionesSrv.createPerceptorBean();
			try {			
				// Two independent streams over the same file, one for the retenedor reader and one
				// for the retenido reader, so each can advance on its own.
				fiso = new FileInputStream(xml);
				fisi = new FileInputStream(xml);
				//Preparar los reader que serán utilizados para estraer la información necesaria para hacer los cálculos
				validaFicheroSrv.prepararReaderRetenedor(fiso,per,false,true);
				validaFicheroSrv.prepararReaderRetenido(fisi,per,false,true);
			} catch (FileNotFoundException e1) {
				e1.printStackTrace();
			}
			
			int numeroRetenedoresTotal = validaFicheroSrv.getNumeroRetenedoresTotal();
			int[] numeroRetenidosRetenedor = validaFicheroSrv.getListaRetenidos();
			
			for (int i = 0; i < numeroRetenedoresTotal; i++) {
				getSiguienteRetenedor(xml, validaFicheroSrv, per);
				
				PerceptorBean perceptorActual = null;
				for (int j = 0; j < numeroRetenidosRetenedor[i]; j++) {
					// getSiguientePerceptor always returns the same bean 'per', so each iteration
					// reuses one object rather than creating a new perceptor.
					perceptorActual = getSiguientePerceptor(xml,  validaFicheroSrv, per);
					//Validación contra reglas de negocio y cálculo de retenciones
					boolean valido = retencionesSrv.validar(perceptorActual, true);
					if (valido ) {
						retencionesSrv.calcular(perceptorActual);
						valido = retencionesSrv.validarPostCalculos(perceptorActual);
						// Once any retenido has failed, later valid retenidos are no longer
						// written to the correct output, because the whole result switches to the
						// error document.
						if(valido && !huboErroresAntes){
							generarXMLSalida(perceptorActual, validaFicheroSrv);
						} else {
							huboErroresAntes = true;
							// The correct output is closed only once, on the first error after
							// something was written to it. Later errors find the flag already true
							// and skip straight to the error file.
							if (!cerradaSalidaPorError) {
								if (abiertoRetenedor) {
									validaFicheroSrv.terminaRetenedor(); 
									abiertoRetenedor = false;
								}
								
								validaFicheroSrv.terminarDocumento();
								cerradaSalidaPorError = true;
							} 
							if (retencionesSrv.getErrores(perceptorActual).size() > 0) {
								validaFicheroSrv.crearFicheroErrorRetenidoSTAX(retencionesSrv, perceptorActual, indiceRetenedor, indiceRetenido);
								// Marks the retenedor as open in the error output, so the end of
								// the retenedor closes it with terminaRetenedorError.
								abiertoRetenedor = true;
							}
						}
					} else {
						if ((retencionesSrv.getErrores(perceptorActual).size() > 0) || (! valido)) {
							huboErroresAntes = true;
							if (!cerradaSalidaPorError) {
								if (abiertoRetenedor) {
									validaFicheroSrv.terminaRetenedor(); 
									abiertoRetenedor = false;
								}
								
								validaFicheroSrv.terminarDocumento();
								cerradaSalidaPorError = true;
							}
							if (retencionesSrv.getErrores(perceptorActual).size() > 0) {
								validaFicheroSrv.crearFicheroErrorRetenidoSTAX(retencionesSrv, perceptorActual, indiceRetenedor, indiceRetenido);
								abiertoRetenedor = true;
							}
						}
					}
					// Counts every retenido, valid or not, so the indices passed to the readers
					// and the error file match positions in the input.
					indiceRetenido++;
				}
				
				//Fin de un retenedor
				if (!huboErroresAntes) {
					if (abiertoRetenedor) {
						validaFicheroSrv.terminaRetenedor(); 
						abiertoRetenedor = false;
					} 
				} else {
					if (abiertoRetenedor) {
						validaFicheroSrv.terminaRetenedorError();
						abiertoRetenedor = false;
					}
				}
				
				indiceRetenedor++;
				// Retenido indices restart at zero for each retenedor.
				indiceRetenido = 0;
				perceptorActual = null;
			}
			// Only an output without errors is finished with ponerSello. Otherwise the error
			// document is closed.
			if (!huboErroresAntes) {
				validaFicheroSrv.terminarDocumento();
				validaFicheroSrv.ponerSello();
			} else {
				validaFicheroSrv.terminarDocumentoError();
			}
			per = null;
		}

		//Preparo el fichero de salida
		numRetenidos = validaFicheroSrv.getNumeroRetenidosTotal();
		numRetenedores = validaFicheroSrv.getNumeroRetenedoresTotal();
		// The output file returned depends on whether any retenido failed.
		ficheroSalida = validaFicheroSrv.salidaXML(huboErroresAntes);
		
		String salida = validaFicheroSrv.salidaXML(huboErroresAntes).getAbsolutePath();
		
		try {
			if (fiso != null) {
				fiso.close();
				fiso = null;
			}
			if (fisi != null) {
				fisi.close();
				fisi = null;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		validaFicheroSrv.cerrarReaderRetenedor();
		validaFicheroSrv.cerrarReaderRetenido();
		
		// Called again after the readers are closed, as at the start of processing.
		validaFicheroSrv.inicializaValidador();
		
		return salida;
	}

	/**
	 * Generación del cálculo de los retenido en el fichero XML de salida correcta
	 * @param perceptorActual recibe el perceptor con el cál ulo efectuado
	 * @param validaFicheroSrv es el servicio de lectura / generación
	 */
	private void generarXMLSalida(PerceptorBean perceptorActual, ValidarLeerFicheroSrv validaFicheroSrv) {
		cerradaSalidaPorError = false;
		// The document header is written only when both indices are zero, that is, for the first
		// retenido of the first retenedor.
		if ((indiceRetenedor == 0) && (indiceRetenido == 0)) {
			validaFicheroSrv.empiezaDocumento(perceptorActual);
		}
		// A retenedor is opened in the correct output when its first retenido is written.
		if (indiceRetenido == 0) {
			abiertoRetenedor = true;
			validaFicheroSrv.empiezaRetenedor();
		}
		validaFicheroSrv.empiezaRetenido();
	}

	/**
	 * Lectura del 'perceptorActual' para procesar
	 * @param xml fichero a procesar
	 * @param validaFicheroSrv es el servicio de lectura / generación
	 * @param per perceptor donde se cargan los datos leídos
	 * @return perceptor actual
	 */
	private PerceptorBean getSiguientePerceptor(File xml, ValidarLeerFicheroSrv validaFicheroSrv, PerceptorBean per) {
		validaFicheroSrv.leeRetenido(indiceRetenedor, indiceRetenido);
		return per;
	}

	/**
	 * Lectura del 'retenedorActual' para procesar
	 * @param xml fichero a procesar
	 * @param validaFicheroSrv es el servicio de lectura / generación
	 * @param per perceptor donde se cargan los datos leídos
	 * @return retenedor actual
	 */
	private RetenedorBeanImpl getSiguienteRetenedor(File xml, ValidarLeerFicheroSrv validaFicheroSrv, PerceptorBean per) {
		validaFicheroSrv.leeRetenedor(indiceRetenedor);
		RetenedorBeanImpl re = new RetenedorBeanImpl();
		re.setNif((String)per.getValor("NIFRET"));
		re.setNombre((String)per.getValor("APERET"));
		return re;
	}

	/**
	 * Flag que indica que la validación del XML contra el esquema ha fallado
	 */
	private boolean errorValidacion = false;

	/**
	 * Valida el XML de entrada contra el esquema
	 */
	private boolean validarEsquema(File xml, ValidarLeerFicheroSrv validaFicheroSrv) {
		validaFicheroSrv.validaXmlEntradaParaCalculos(xml.getPath());
		
		// info errores de validación
		if (!validaFicheroSrv.isOk()) {			
			errorValidacion = true;
		}

		return !errorValidacion;
	}

	/* (non-Javadoc)
	 * @see es.selbezo.pret.c170.api.srv.CalculoRetencionesXMLSrv#getNumeroRetenedores()
	 */
	@Override
	public Integer getNumeroRetenedores() {
		return numRetenedores;
	}

	/* (non-Javadoc)
	 * @see es.selbezo.pret.c170.api.srv.CalculoRetencionesXMLSrv#getNumeroRetenidos()
	 */
	@Override
	public Integer getNumeroRetenidos() {
		return numRetenidos;
	}

	/* (non-Javadoc)
	 * @see es.selbezo.pret.c170.api.srv.CalculoRetencionesXMLSrv#getErrorCalculo()
	 */
	@Override
	public Boolean getErrorCalculo() {
		// An error is reported when schema validation failed, when any retenido failed, or when no
		// retenido reached the correct output.
		if ((errorValidacion) || (huboErroresAntes) || (cerradaSalidaPorError)) {
			return true;
		}
		return false;
	}

	/* (non-Javadoc)
	 * @see es.selbezo.pret.c170.api.srv.CalculoRetencionesXMLSrv#getSalida()
	 */
	@Override
	public File getSalida() {
		return ficheroSalida;
	}
	
}
