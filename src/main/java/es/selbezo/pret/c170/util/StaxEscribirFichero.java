/*
 * Writes a retention calculation taken from a PerceptorBean to an XML file, streaming elements
 * through StAX with indentation and ISO-8859-1 encoding. Callers drive it in order: startDocument
 * opens the file and the root element, startRetenedor opens Retenedor, escribirRetenido writes one
 * complete Retenido, endRetenedor closes the innermost open element, and endDocument closes the
 * root and the file. All steps share the writer, the output stream and the model set by
 * startDocument. Model values are read by string key through getValor and cast to the type each
 * element needs. Caught stream and file exceptions are printed and not rethrown, so terminado is
 * the only sign that a document was finished.
 */
package es.selbezo.pret.c170.util;

import com.sun.xml.txw2.output.IndentingXMLStreamWriter;

import es.selbezo.pret.c170.api.bean.AscendienteBean;
import es.selbezo.pret.c170.api.bean.DescendienteBean;
import es.selbezo.pret.c170.api.bean.PerceptorBean;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.math.BigDecimal;
import java.util.List;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * Holds the open writer between calls, so one instance writes one document at a time.
 * startDocument must run before any other writing method because writer and modelo start null.
 */
public class StaxEscribirFichero implements Serializable {

	private static final long serialVersionUID = 1L;
	
	/**
	 * Underlying file stream. endDocument closes it separately because closing an XMLStreamWriter
	 * does not close the stream it writes to.
	 */
	FileOutputStream os;
	/**
	 * Factory used only to build the writer and dropped right after.
	 */
	XMLOutputFactory xof;
	/**
	 * Shared StAX writer. Each writing method continues from whatever element the previous call
	 * left open.
	 */
	XMLStreamWriter writer = null;
	/**
	 * Source of every keyed value. It is set by startDocument and cleared by endDocument.
	 */
	PerceptorBean modelo = null;
	/**
	 * Becomes true only when endDocument has run every close step without an exception.
	 * startDocument does not reset it.
	 */
	boolean terminado = false;
	
	public boolean isTerminado() {
		return terminado;
	}
	/**
	 * Creates or truncates ficheroSalida, writes the XML declaration, opens the root element and
	 * writes the complete IdDoc header, leaving the root open for the later calls. If the file
	 * cannot be opened or a stream error occurs, the trace is printed and the method returns
	 * normally.
	 */
	public void startDocument(PerceptorBean modelo, File ficheroSalida) {
		xof = XMLOutputFactory.newInstance(); 

		this.modelo = modelo;
		// Reset here so that a failure below leaves writer null rather than pointing at an earlier
		// document's writer.
		writer = null;

		
		try {
			os = new FileOutputStream (ficheroSalida);

			// The encoding passed here sets the bytes on disk and must match the one declared just
			// below, otherwise the declaration would misdescribe the file. ISO-8859-1 can also
			// encode the ñ in element names such as AñoNacimiento.
			writer = new IndentingXMLStreamWriter(xof.createXMLStreamWriter(os, "ISO-8859-1"));
			xof = null;

			// writeStartDocument only writes the declaration; it does not change the encoding the
			// writer was created with.
			writer.writeStartDocument("ISO-8859-1","1.0");
			// This root element stays open until the first writeEndElement in endDocument.
			writer.writeStartElement("AEATRetencionesSalida2017");
			// An attribute can only follow its start element directly, before any child content.
			// The blank value is written as it stands.
			writer.writeAttribute("Sello","             ");
			
			writer.writeStartElement("IdDoc");
			writer.writeStartElement("CodModelo");
			writer.writeCharacters("RET");
			writer.writeEndElement();
			writer.writeStartElement("Ejercicio");
			writer.writeCharacters("2017");
			writer.writeEndElement();
			// Closes IdDoc, leaving the root as the innermost open element.
			writer.writeEndElement();

			// Pushes the header to the file before the later calls add to it.
			writer.flush();
			
		} catch (XMLStreamException e) {
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}

	}
	
	/**
	 * Closes the root element, ends the document and releases the writer and the file. It assumes
	 * Retenedor and everything inside it are already closed, since writeEndElement always closes
	 * the innermost open element.
	 */
	public void endDocument() {
		try {
			// Closes the root opened in startDocument.
			writer.writeEndElement();
			writer.writeEndDocument();
			writer.flush();
			// Closing the writer does not close os, so the separate flush and close below are
			// needed.
			writer.close();
			os.flush();
			os.close();
			writer = null;
			// Reached only if every close above succeeded. An exception skips this line and leaves
			// the fields set.
			terminado = true;
			os = null;
			modelo = null;
		} catch (XMLStreamException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Closes exactly one element, the innermost open one. Called after escribirRetenido, it closes
	 * the Retenedor opened by startRetenedor.
	 */
	public void endRetenedor()
	{
		try {
			writer.writeEndElement();
			writer.flush();
		} catch (XMLStreamException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Opens Retenedor with its Nif and ApellidosNombre and leaves it open so that Retenido can be
	 * written inside it. The values under NIFRET and APERET must be Strings. Any other type throws
	 * ClassCastException, which is not caught here.
	 */
	public void startRetenedor()
	{
		try {
			writer.writeStartElement("Retenedor");
			writer.writeStartElement("Nif");
			writer.writeCharacters((String) modelo.getValor("NIFRET"));
			writer.writeEndElement();
			writer.writeStartElement("ApellidosNombre");
			writer.writeCharacters((String) modelo.getValor("APERET"));
			writer.writeEndElement();

			writer.flush();

		} catch (XMLStreamException e) {
			e.printStackTrace();
		}	
	}
	/**
	 * Writes one Retenido element from the model in a fixed child order and closes it before
	 * returning, so the caller's Retenedor is again innermost. Every key it reads must hold a
	 * non-null value of the cast type. A null Boolean or Integer fails on unboxing in the if
	 * tests, and a wrong type fails on the cast. Both are unchecked exceptions that the
	 * XMLStreamException handler does not catch. Many optional amounts are left out when zero,
	 * while totals are written as they are.
	 */
	public void escribirRetenido() {
		try {			

			writer.writeStartElement("Retenido");
			writer.writeStartElement("Nif");
			writer.writeCharacters((String) modelo.getValor("NIFPER"));
			writer.writeEndElement();
			writer.writeStartElement("ApellidosNombre");
			writer.writeCharacters((String) modelo.getValor("APEPER"));
			writer.writeEndElement();
			writer.writeStartElement("AñoNacimiento");
			// ANOPER must be an Integer. Its decimal string becomes the element text.
			writer.writeCharacters(((Integer)modelo.getValor("ANOPER")).toString());
			writer.writeEndElement();
			
			Boolean bool = (Boolean)modelo.getValor("RESICEME");
			// Flags are written as empty marker elements and left out entirely when false.
			if (bool) writer.writeEmptyElement("ResidenciaCeutaMelilla");
			
			
			//Situación familiar
			writer.writeStartElement("SituacionFamiliar");
			// SITUFAM picks the child. Values 1 and 3 give empty markers, and 2 gives Situacion2
			// holding NifConyuge from NIFCON. Any other value still writes SituacionFamiliar, but
			// with no child.
			Integer integ = (Integer)modelo.getValor("SITUFAM");
			if (integ==1) writer.writeEmptyElement("Situacion1");
			else if (integ==2) {
				
				writer.writeStartElement("Situacion2");
				writer.writeStartElement("NifConyuge");
				writer.writeCharacters((String) modelo.getValor("NIFCON"));
				writer.writeEndElement();
				writer.writeEndElement();
			}
			else if (integ==3){
				writer.writeEmptyElement("Situacion3");
			}
			writer.writeEndElement();

			//Discapacidad
			integ = (Integer)modelo.getValor("DISCAPER");
			// DISCAPER 1 writes Grado1, wrapping an empty MovilidadReducida when MOVILPER is true.
			// DISCAPER 2 writes an empty Grado2. Any other value omits Discapacidad altogether.
			// The same three-way shape is repeated for each descendant and ascendant.
			if (integ==1)
			{
				writer.writeStartElement("Discapacidad");
				bool = (Boolean)modelo.getValor("MOVILPER");
				if (bool) 
				{ 
					writer.writeStartElement("Grado1");
					writer.writeEmptyElement("MovilidadReducida");
					writer.writeEndElement();
					
				} else {
					writer.writeEmptyElement("Grado1");
				}
				writer.writeEndElement();
			} else if (integ==2) {
				writer.writeStartElement("Discapacidad");
				writer.writeEmptyElement("Grado2");
				writer.writeEndElement();
			}
			
			//Situación laboral
			integ = (Integer)modelo.getValor("SITUPER");
			
			// SituacionLaboral is always written. SITUPER 1 gives TrabajadorActivo with the
			// CONTRATO number and, when MOVIL is true, a MovilidadGeografica element. Values 2, 3
			// and 4 give single markers, and any other value leaves the element without a child.
			writer.writeStartElement("SituacionLaboral");
			if (integ==1)
			{
				writer.writeStartElement("TrabajadorActivo");
				writer.writeStartElement("Contrato");
				writer.writeCharacters(((Integer)modelo.getValor("CONTRATO")).toString());
				writer.writeEndElement();
				bool = (Boolean)modelo.getValor("MOVIL");
				if (bool) 
				{ 
					// Written as a start and an end with nothing between, so the element carries
					// no text.
					writer.writeStartElement("MovilidadGeografica");
					writer.writeEndElement();
				}
				writer.writeEndElement();
			}
			else if (integ==2)
			{
				writer.writeEmptyElement("Pensionista");
			}
			else if (integ==3)
			{
				writer.writeEmptyElement("Desempleado");
			}
			else if (integ==4)
			{
				writer.writeEmptyElement("OtraSituacion");
			}
			writer.writeEndElement();
			
			
			// Descendientes
			List<? extends DescendienteBean> listaDesc = modelo.getDescendientes();
			// One Descendiente element, and then one Ascendiente element, is written directly
			// inside Retenido for each list entry, in list order. Both lists must be non-null.
			escribirDescendientes(listaDesc);
			listaDesc = null;
			
			
			// Ascendientes
			List<AscendienteBean> listaAsc = modelo.getAscendientes();
			escribirAscendientes(listaAsc);
			listaAsc = null;
			
			//Retribuciones anuales
			writer.writeStartElement("RetribAnuales");
			// BigDecimal.toString keeps the stored scale. A value held as 1500.50 is written as
			// 1500.50, and 1500 with scale 0 is written as 1500.
			writer.writeCharacters(((BigDecimal)modelo.getValor("RETRIB")).toString());
			writer.writeEndElement();

			//Reducciones
			BigDecimal valor1 = (BigDecimal)modelo.getValor("IRREGULAR1");
			BigDecimal valor2 = (BigDecimal)modelo.getValor("IRREGULAR2");
			BigDecimal valor3 = null;
			// compareTo is used rather than equals so that a zero with any scale counts as zero:
			// new BigDecimal("0.00") compares equal to ZERO but is not equals to it. Reducciones
			// appears only when IRREGULAR1 or IRREGULAR2 is nonzero, and then holds only the
			// nonzero ones. For 0 and 350.00 it contains just Irregularidad2.
			if (valor1.compareTo(BigDecimal.ZERO)!=0 || valor2.compareTo(BigDecimal.ZERO)!=0)
			{
				writer.writeStartElement("Reducciones");
				if (valor1.compareTo(BigDecimal.ZERO)!=0)  {
					writer.writeStartElement("Irregularidad1");
					writer.writeCharacters(valor1.toString());					
					writer.writeEndElement();
				}
				if (valor2.compareTo(BigDecimal.ZERO)!=0)  {
					writer.writeStartElement("Irregularidad2");
					writer.writeCharacters(valor2.toString());					
					writer.writeEndElement();
				}
				writer.writeEndElement();
			}
			


			// Each of these three amounts gets its own element only when nonzero. Negative amounts
			// are written as they are.
			valor1 = (BigDecimal)modelo.getValor("COTIZACIONES");
			if (valor1.compareTo(BigDecimal.ZERO)!=0)  {
				writer.writeStartElement("Cotizaciones");
				writer.writeCharacters(valor1.toString());					
				writer.writeEndElement();
			}
			valor1 = (BigDecimal)modelo.getValor("CONYUGE");
			if (valor1.compareTo(BigDecimal.ZERO)!=0)  {
				writer.writeStartElement("PensionCompensatoria");
				writer.writeCharacters(valor1.toString());					
				writer.writeEndElement();
			}
			valor1 = (BigDecimal)modelo.getValor("ANUALIDADES");
			if (valor1.compareTo(BigDecimal.ZERO)!=0)  {
				writer.writeStartElement("AnualidadesHijos");
				writer.writeCharacters(valor1.toString());					
				writer.writeEndElement();
			}
			// RENCEME and PRESVIV are plain presence flags.
			bool = (Boolean)modelo.getValor("RENCEME");
			if (bool) writer.writeEmptyElement("RdtosObtenidosCeutaMelilla");
			bool = (Boolean)modelo.getValor("PRESVIV");
			if (bool) writer.writeEmptyElement("PagoPrestamosVivienda");
			bool = (Boolean)modelo.getValor("REGULARIZACION");
			// With REGULARIZACION true, escribirCausas opens Regularizacion and returns with it
			// still open. The elements below are written inside it, and the writeEndElement at the
			// end of this block closes it. Moving any of these writes outside the block changes
			// which element they belong to.
			if (bool) {
				escribirCausas();
				
				valor1 = (BigDecimal)modelo.getValor("PERCIBIDO");
				// RetribSatisfechas, and TipoRetencion further down, are written even when zero,
				// unlike the conditional amounts around them.
				writer.writeStartElement("RetribSatisfechas");
				writer.writeCharacters(valor1.toString());
				writer.writeEndElement();
				
				valor1 = (BigDecimal)modelo.getValor("RETENIDO");
				if (valor1.compareTo(BigDecimal.ZERO)!=0)  {
					writer.writeStartElement("RetencionPracticada");
					writer.writeCharacters(valor1.toString());
					writer.writeEndElement();
				}
				
				valor1 = (BigDecimal)modelo.getValor("RETRIBA");
				if (valor1.compareTo(BigDecimal.ZERO)!=0)  {
					writer.writeStartElement("RetribAnualesIniciales");
					writer.writeCharacters(valor1.toString());
					writer.writeEndElement();
				}

				valor1 = (BigDecimal)modelo.getValor("IMPORTEA");
				if (valor1.compareTo(BigDecimal.ZERO)!=0)  {
					writer.writeStartElement("RetencionAnualInicial");
					writer.writeCharacters(valor1.toString());
					writer.writeEndElement();
				}
				
				valor1 = (BigDecimal)modelo.getValor("BASEA");
				if (valor1.compareTo(BigDecimal.ZERO)!=0)  {
					writer.writeStartElement("BaseRetencion");
					writer.writeCharacters(valor1.toString());
					writer.writeEndElement();
				}
				
				valor1 = (BigDecimal)modelo.getValor("TIPOA");
				writer.writeStartElement("TipoRetencion");
				writer.writeCharacters(valor1.toString());
				writer.writeEndElement();
				
				bool = (Boolean)modelo.getValor("RENCEMEA");
				if (bool) {
					writer.writeEmptyElement("ResidenciaInicialCeutaMelilla");
				}

				valor1 = (BigDecimal)modelo.getValor("MINPERFAA");
				if (valor1.compareTo(BigDecimal.ZERO)!=0)  {
					writer.writeStartElement("MinimoPersonalFamiliarInicial");
					writer.writeCharacters(valor1.toString());
					writer.writeEndElement();
				}

				// Here the MINORADO flag, not a zero test, decides whether MINOPAGOA is written.
				bool = (Boolean)modelo.getValor("MINORADO");
				if (bool) {
					valor1 = (BigDecimal)modelo.getValor("MINOPAGOA");
					writer.writeStartElement("MinoracionPrestamosVivienda");
					writer.writeCharacters(valor1.toString());
					writer.writeEndElement();
				}

				// Closes the Regularizacion opened in escribirCausas.
				writer.writeEndElement();
			}
			
			// Gastos deducibles
			writer.writeStartElement("Gastos");
			writer.writeStartElement("OtrosGastos");
				writer.writeStartElement("General");
				valor1=(BigDecimal)modelo.getValor("GASTOSGEN");
				writer.writeCharacters((valor1.toString()));
				writer.writeEndElement();

				valor1=(BigDecimal)modelo.getValor("INCREGASMOVIL");
				// These two increments use a greater-than-zero test, so negative values are left
				// out as well, unlike the nonzero tests elsewhere.
				if (valor1.compareTo(BigDecimal.ZERO)>0)  {
					writer.writeStartElement("MovilidadGeografica");
					writer.writeCharacters(valor1.toString());
					writer.writeEndElement();
				}

				valor1=(BigDecimal)modelo.getValor("INCREGASDISTRA");
				if (valor1.compareTo(BigDecimal.ZERO)>0)  {
					writer.writeStartElement("DiscapacidadTrabajadoresActivos");
					writer.writeCharacters(valor1.toString());
					writer.writeEndElement();
				}
				
				valor1=(BigDecimal)modelo.getValor("OTROSGASTOS");
				writer.writeStartElement("Total");
				writer.writeCharacters((valor1.toString()));
				writer.writeEndElement();
				
			// Closes OtrosGastos, so the Total after it belongs to Gastos. Nesting follows the
			// start and end calls, not the source indentation.
			writer.writeEndElement();
			valor1=(BigDecimal)modelo.getValor("GASTOS");
			writer.writeStartElement("Total");
			writer.writeCharacters((valor1.toString()));
			writer.writeEndElement();
				
			writer.writeEndElement();				
			
			//Rdto neto
			valor1=(BigDecimal)modelo.getValor("RNT");
			// RdtoNeto, RdtoNetoReducido and MinoracionPrestamo are each left out when zero.
			if (valor1.compareTo(BigDecimal.ZERO)!=0)
			{
				writer.writeStartElement("RdtoNeto");
				writer.writeCharacters(valor1.toString());
				writer.writeEndElement();
			}
			
			valor1=(BigDecimal)modelo.getValor("RNTREDU");
			if (valor1.compareTo(BigDecimal.ZERO)!=0)
			{
				writer.writeStartElement("RdtoNetoReducido");
				writer.writeCharacters(valor1.toString());
				writer.writeEndElement();
			}
			
			valor1=(BigDecimal)modelo.getValor("MINOPAGO");
			if (valor1.compareTo(BigDecimal.ZERO)!=0)
			{
				writer.writeStartElement("MinoracionPrestamo");
				writer.writeCharacters(valor1.toString());
				writer.writeEndElement();
			}
			
			//Minimo personal y familiar
			writer.writeStartElement("MinimoPersonalFamiliar");
				writer.writeStartElement("MinimoCtye");
					writer.writeStartElement("General");
				writer.writeCharacters(((BigDecimal)modelo.getValor("MINPER")).toString());
				writer.writeEndElement();
					
				valor1=(BigDecimal)modelo.getValor("PER65");
				if (valor1.compareTo(BigDecimal.ZERO)!=0)
				{
					writer.writeStartElement("Edad");					
					writer.writeCharacters(valor1.toString());
					writer.writeEndElement();
				}
				valor1=(BigDecimal)modelo.getValor("PER75");
				if (valor1.compareTo(BigDecimal.ZERO)!=0)
				{
					writer.writeStartElement("Asistencia");					
					writer.writeCharacters(valor1.toString());
					writer.writeEndElement();
				}
				writer.writeStartElement("Total");
				writer.writeCharacters(((BigDecimal)modelo.getValor("MINCON")).toString());
				writer.writeEndElement();
				// Closes MinimoCtye, whose General comes from MINPER and whose Total comes from
				// MINCON.
				writer.writeEndElement();
					
					Integer num = (Integer)modelo.getValor("NUMDES");
					// Gated by the NUMDES count from the model, not by the size of the descendants
					// list that the count block further down uses. A null NUMDES throws here on
					// unboxing.
					if (num > 0) {
				writer.writeStartElement("MinimoDescendientes");
					valor1 = (BigDecimal)modelo.getValor("MINDESG");
					writer.writeStartElement("General");					
					writer.writeCharacters(valor1.toString());
					writer.writeEndElement();
							
					valor1 = (BigDecimal)modelo.getValor("MINDES3");
					if (valor1.compareTo(BigDecimal.ZERO)!=0)
					{
						writer.writeStartElement("CuidadoHijos");
						writer.writeCharacters(valor1.toString());
						writer.writeEndElement();
					}
							
					valor2 = (BigDecimal)modelo.getValor("MINDES");
					writer.writeStartElement("Total");
					writer.writeCharacters(valor2.toString());
					writer.writeEndElement();					
				writer.writeEndElement();
					}
					
				// Same rule with NUMAS. Edad and Total are always written inside; Asistencia is
				// written only when nonzero.
				num = (Integer)modelo.getValor("NUMAS");
				if (num > 0) {
				writer.writeStartElement("MinimoAscendientes");
					valor1=(BigDecimal)modelo.getValor("AS65");
					writer.writeStartElement("Edad");
					writer.writeCharacters(valor1.toString());
					writer.writeEndElement();
						
					valor1=(BigDecimal)modelo.getValor("AS75");
					if (valor1.compareTo(BigDecimal.ZERO)!=0)
					{
						writer.writeStartElement("Asistencia");
						writer.writeCharacters(valor1.toString());
						writer.writeEndElement();
					}
					valor2=(BigDecimal)modelo.getValor("MINAS");
					writer.writeStartElement("Total");
					writer.writeCharacters(valor2.toString());
					writer.writeEndElement();					
				writer.writeEndElement();
				}
				
				// valor2 keeps MINDIS for the section Total at the end, while valor3 holds each
				// sub-section Total and valor1 holds the leaf amounts. Reassigning valor2 inside
				// the section would change that final Total.
				valor2=(BigDecimal)modelo.getValor("MINDIS");
				if (valor2.compareTo(BigDecimal.ZERO)!=0)
				{
					writer.writeStartElement("MinimoDiscapacidad");
					
					valor3=(BigDecimal)modelo.getValor("MINDISC");
					// DiscapacidadCtye is written only when its total MINDISC is nonzero.
					// Discapacidad is always written inside it; Asistencia only when ASISPER is
					// nonzero.
					if (valor3.compareTo(BigDecimal.ZERO)!=0)
					{
						writer.writeStartElement("DiscapacidadCtye");
						valor1=(BigDecimal)modelo.getValor("DISPER");
						writer.writeStartElement("Discapacidad");
						writer.writeCharacters(valor1.toString());
						writer.writeEndElement();
						
						valor1=(BigDecimal)modelo.getValor("ASISPER");
						if (valor1.compareTo(BigDecimal.ZERO)!=0)
						{
							writer.writeStartElement("Asistencia");
							writer.writeCharacters(valor1.toString());
							writer.writeEndElement();
						}
						writer.writeStartElement("Total");
						writer.writeCharacters(valor3.toString());
						writer.writeEndElement();						
						writer.writeEndElement();
					}
					
					// valor3 now holds MDISDEAS, which both gates DiscapacidadDescAsc and becomes
					// its Total. Each of the four amounts inside appears only when nonzero.
					valor3=(BigDecimal)modelo.getValor("MDISDEAS");
					if (valor3.compareTo(BigDecimal.ZERO)!=0)
					{
						writer.writeStartElement("DiscapacidadDescAsc");
						valor1=(BigDecimal)modelo.getValor("DISDES");
						if (valor1.compareTo(BigDecimal.ZERO)!=0)
						{
							writer.writeStartElement("DiscapacidadDesc");
							writer.writeCharacters(valor1.toString());
							writer.writeEndElement();
						}
						valor1=(BigDecimal)modelo.getValor("ASISDES");
						if (valor1.compareTo(BigDecimal.ZERO)!=0)
						{
							writer.writeStartElement("AsistenciaDesc");
							writer.writeCharacters(valor1.toString());
							writer.writeEndElement();
						}
						valor1=(BigDecimal)modelo.getValor("DISAS");
						if (valor1.compareTo(BigDecimal.ZERO)!=0)
						{
							writer.writeStartElement("DiscapacidadAsc");
							writer.writeCharacters(valor1.toString());
							writer.writeEndElement();
						}
						valor1=(BigDecimal)modelo.getValor("ASISAS");
						if (valor1.compareTo(BigDecimal.ZERO)!=0)
						{
							writer.writeStartElement("AsistenciaAsc");
							writer.writeCharacters(valor1.toString());
							writer.writeEndElement();
						}
						
						writer.writeStartElement("Total");
						writer.writeCharacters(valor3.toString());
						writer.writeEndElement();						
						writer.writeEndElement();
					}
					
				writer.writeStartElement("Total");
				writer.writeCharacters(valor2.toString());
				writer.writeEndElement();					
				// Closes MinimoDiscapacidad.
				writer.writeEndElement();
				}
				
				
				writer.writeStartElement("Total");
				writer.writeCharacters(((BigDecimal)modelo.getValor("MINPERFA")).toString());
				writer.writeEndElement();					
			// Closes MinimoPersonalFamiliar.
			writer.writeEndElement();
			
			//Reducciones
			writer.writeStartElement("Reduccion");
			valor1=BigDecimal.ZERO;
			
			valor1=(BigDecimal)modelo.getValor("RED20");
			writer.writeStartElement("RdtosTrabajo");
			writer.writeCharacters(valor1.toString());
			writer.writeEndElement();
			
			valor2=(BigDecimal)modelo.getValor("HIJOS");

			if (valor2.compareTo(BigDecimal.ZERO)!=0)
			{
				valor1 = valor1.add(valor2);	
				writer.writeStartElement("ReduccionMas2");
				writer.writeCharacters(valor2.toString());
				writer.writeEndElement();
			}
			
			valor2=(BigDecimal)modelo.getValor("PENSION");
			if (valor2.compareTo(BigDecimal.ZERO)!=0)
			{
				valor1 = valor1.add(valor2);
				writer.writeStartElement("Pensionista");
				writer.writeCharacters(valor2.toString());
				writer.writeEndElement();
			}
			
			valor2=(BigDecimal)modelo.getValor("DESEM");
			if (valor2.compareTo(BigDecimal.ZERO)!=0)
			{
				valor1 = valor1.add(valor2);
				writer.writeStartElement("Desempleado");
				writer.writeCharacters(valor2.toString());
				writer.writeEndElement();
			}
			writer.writeEndElement();
			
			// BaseRetencion and the annual amount are always written, even when zero.
			valor1=(BigDecimal)modelo.getValor("BASE");
			writer.writeStartElement("BaseRetencion");
			writer.writeCharacters(valor1.toString());
			writer.writeEndElement();				  	
			
			
			valor1=(BigDecimal)modelo.getValor("IMPORTE");
			writer.writeStartElement("ImpAnualRetencionesIngresosCuenta");
			writer.writeCharacters(valor1.toString());
			writer.writeEndElement();
			
			// REGULARIZACION is read again to pick the rate: TIPOREG when true, TIPO otherwise.
			// This top-level TipoRetencion is separate from the one written from TIPOA inside
			// Regularizacion.
			bool = (Boolean)modelo.getValor("REGULARIZACION");
			if (bool) {
				valor1=(BigDecimal)modelo.getValor("TIPOREG");
			}
			else
			{
				valor1=(BigDecimal)modelo.getValor("TIPO");
			}
			writer.writeStartElement("TipoRetencion");
			writer.writeCharacters(valor1.toString());
			writer.writeEndElement();
			
			
			
			// The count blocks are gated by the list sizes, so an empty list writes nothing for
			// that side.
			escribirComputoDescendientes(modelo.getDescendientes().size());
			escribirComputoAscendientes(modelo.getAscendientes().size());
			
			
			
			
			
			valor1=null; valor2=null; valor3=null; bool=null; integ=null; num=null;
			// Closes Retenido, leaving the caller's Retenedor as the innermost open element.
			writer.writeEndElement();

			
			
			writer.flush();
		} catch (XMLStreamException e) {
			e.printStackTrace();
		}
	}

	
	/**
	 * Writes the Descendientes count block, or nothing when num is 0. Inside it,
	 * ComputoDescendientes holds Hijo1 to Hijo3 and CuartoySucesivos. After that element closes,
	 * Menores3Años, Resto and ConDiscapacidad follow as its siblings. Each count group writes a
	 * Total and adds PorEntero only when the matching EN count is above zero. For example, NUMDES3
	 * = 2 and NUMDES3EN = 0 give Menores3Años with Total 2 and no PorEntero.
	 */
	private void escribirComputoDescendientes(int num) {
		try {
			
			Integer entero = 0;

			if (num!=0)
			{
				
			writer.writeStartElement("Descendientes");
			writer.writeStartElement("ComputoDescendientes");

			// Por cada hijo. En caso de que no esté vacio
			if (!modelo.getValor("COMHIJO1").equals(""))
			{
				writer.writeStartElement("Hijo1");
				writer.writeCharacters((String)modelo.getValor("COMHIJO1"));
				writer.writeEndElement();
			}
			if (!modelo.getValor("COMHIJO2").equals(""))
			{
				writer.writeStartElement("Hijo2");
				writer.writeCharacters((String)modelo.getValor("COMHIJO2"));
				writer.writeEndElement();
			}
			if (!modelo.getValor("COMHIJO3").equals(""))
			{
				writer.writeStartElement("Hijo3");
				writer.writeCharacters((String)modelo.getValor("COMHIJO3"));
				writer.writeEndElement();
			}
			
			Integer cuatro = (Integer)modelo.getValor("NUMDESMAS3");
			// CuartoySucesivos appears only when NUMDESMAS3 is positive.
			if (cuatro > 0) {
				writer.writeStartElement("CuartoySucesivos");
				writer.writeStartElement("Total");
				writer.writeCharacters((cuatro.toString()));
				writer.writeEndElement();
				
				entero = (Integer)modelo.getValor("NUMDESMAS3EN");
				if (entero > 0) {
					writer.writeStartElement("PorEntero");
					writer.writeCharacters((entero.toString()));
					writer.writeEndElement();
				}
				writer.writeEndElement();
			}
			cuatro = null;
			// Closes ComputoDescendientes.
			writer.writeEndElement();
			
			Integer menores = (Integer)modelo.getValor("NUMDES3");
			if (menores > 0) {
				writer.writeStartElement("Menores3Años");
				writer.writeStartElement("Total");
				writer.writeCharacters((menores.toString()));
				writer.writeEndElement();
				
				entero = (Integer)modelo.getValor("NUMDES3EN");
				if (entero > 0) {
					writer.writeStartElement("PorEntero");
					writer.writeCharacters((entero.toString()));
					writer.writeEndElement();
				}
			writer.writeEndElement();
			}
			menores = null;
		
			Integer resto = (Integer)modelo.getValor("NUMDES325");
			if (resto > 0) {
				writer.writeStartElement("Resto");
				writer.writeStartElement("Total");
				writer.writeCharacters((resto.toString()));
				writer.writeEndElement();
				
				entero = (Integer)modelo.getValor("NUMDES325EN");
				if (entero > 0) {
					writer.writeStartElement("PorEntero");
					writer.writeCharacters((entero.toString()));
					writer.writeEndElement();
				}
			writer.writeEndElement();
			}
			resto = null;
			
			Integer disc3365 = (Integer)modelo.getValor("NUMDES3365");
			Integer disc65 = (Integer)modelo.getValor("NUMDES65");
			Integer movRed = (Integer)modelo.getValor("NUMDESMOV");
			
			// ConDiscapacidad opens when any of the three counts is positive. The movRed count is
			// written only inside EnGrado1, so it appears only when NUMDES3365 is also positive.
			if (disc3365 + disc65 + movRed > 0) {
				writer.writeStartElement("ConDiscapacidad");
					if (disc3365 > 0) {
					writer.writeStartElement("EnGrado1");
					writer.writeStartElement("Total");
						writer.writeCharacters(disc3365.toString());
						writer.writeEndElement();
						
						entero = (Integer)modelo.getValor("NUMDES3365EN");
						if (entero > 0) {
							writer.writeStartElement("PorEntero");
							writer.writeCharacters((entero.toString()));
							writer.writeEndElement();
						}
						if (movRed > 0) {
							writer.writeStartElement("ConMovilidadReducida");
							writer.writeStartElement("Total");
							writer.writeCharacters((movRed.toString()));
							writer.writeEndElement();
							
							entero = (Integer)modelo.getValor("NUMDESMOVEN");
							if (entero > 0) {
								writer.writeStartElement("PorEntero");
								writer.writeCharacters((entero.toString()));
								writer.writeEndElement();
							}
						writer.writeEndElement();
						}
					writer.writeEndElement();
					}
					if (disc65 > 0) {
						writer.writeStartElement("EnGrado2");
						writer.writeStartElement("Total");
						writer.writeCharacters((disc65.toString()));
						writer.writeEndElement();
						
						entero = (Integer)modelo.getValor("NUMDES65EN");
						if (entero > 0) {
							writer.writeStartElement("PorEntero");
							writer.writeCharacters((entero.toString()));
							writer.writeEndElement();
						}
						writer.writeEndElement();
					}
				writer.writeEndElement();
			}
			
			disc3365 = null;
			disc65 = null;
			movRed = null;
			entero = null;
			
			// Closes Descendientes.
			writer.writeEndElement();
			}
			entero = null;
		} catch (XMLStreamException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Writes the Ascendientes count block, or nothing when num is 0. Unlike the descendant block,
	 * there is no wrapping count element. Menores75, Mayores75 and ConDiscapacidad sit directly
	 * inside Ascendientes, each with a Total and an optional PorEntero from the matching EN key.
	 */
	private void escribirComputoAscendientes(int num) {
		try {
			
			
			if (num!=0)
			{	
			Integer entero=0;
			writer.writeStartElement("Ascendientes");
			
			Integer menores = (Integer)modelo.getValor("NUMAS65A");
			if (menores > 0) {
				writer.writeStartElement("Menores75");
				writer.writeStartElement("Total");
				writer.writeCharacters((menores.toString()));
				writer.writeEndElement();
				
				entero = (Integer)modelo.getValor("NUMAS65AEN");
				if (entero > 0) {
					writer.writeStartElement("PorEntero");
					writer.writeCharacters((entero.toString()));
					writer.writeEndElement();
				}
				writer.writeEndElement();
			}
			
			menores = null;

			Integer mayores = (Integer)modelo.getValor("NUMAS75A");
			if (mayores > 0) {
				writer.writeStartElement("Mayores75");
				writer.writeStartElement("Total");
				writer.writeCharacters((mayores.toString()));
				writer.writeEndElement();
				
				entero = (Integer)modelo.getValor("NUMAS75AEN");
				if (entero > 0) {
					writer.writeStartElement("PorEntero");
					writer.writeCharacters((entero.toString()));
					writer.writeEndElement();
				}
				writer.writeEndElement();
			
			}
			mayores = null;

			Integer disc3365 = (Integer)modelo.getValor("NUMAS3365");
			Integer disc65 = (Integer)modelo.getValor("NUMAS65");
			Integer movRed = (Integer)modelo.getValor("NUMASMOV");
			
			// Same rule as for descendants: NUMASMOV is written only inside EnGrado1, so it needs
			// NUMAS3365 above zero to appear.
			if (disc3365 + disc65 + movRed > 0) {
				writer.writeStartElement("ConDiscapacidad");
					if (disc3365 > 0) {
					writer.writeStartElement("EnGrado1");
					writer.writeStartElement("Total");
						writer.writeCharacters((disc3365.toString()));
						writer.writeEndElement();
						
						entero = (Integer)modelo.getValor("NUMAS3365EN");
						if (entero > 0) {
							writer.writeStartElement("PorEntero");
							writer.writeCharacters((entero.toString()));
							writer.writeEndElement();
						}
						
						if (movRed > 0) {
							writer.writeStartElement("ConMovilidadReducida");
							writer.writeStartElement("Total");
							writer.writeCharacters((movRed.toString()));
							writer.writeEndElement();
							
							entero = (Integer)modelo.getValor("NUMASMOVEN");
							if (entero > 0) {
								writer.writeStartElement("PorEntero");
								writer.writeCharacters((entero.toString()));
								writer.writeEndElement();
							}
						writer.writeEndElement();
						}
						movRed = null;
					writer.writeEndElement();
					}
					if (disc65 > 0) {
						writer.writeStartElement("EnGrado2");
						writer.writeStartElement("Total");
						writer.writeCharacters((disc65.toString()));
						writer.writeEndElement();
						
						entero = (Integer)modelo.getValor("NUMAS65EN");
						if (entero > 0) {
							writer.writeStartElement("PorEntero");
							writer.writeCharacters((entero.toString()));
							writer.writeEndElement();
						}
						writer.writeEndElement();
					}
				writer.writeEndElement();
			}
			
			disc65 = null;
			disc3365 = null;
			movRed = null;
			
			entero = null;
			
			// Closes Ascendientes.
			writer.writeEndElement();
			}
		} catch (XMLStreamException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Opens Regularizacion and checks CAUSA indices 1 to 11 in ascending order, writing one Causa
	 * with the index as text for each true flag. With only flags 2 and 5 true, it writes Causa 2
	 * and then Causa 5. Each flag must be a non-null Boolean. Regularizacion is left open, and
	 * escribirRetenido writes more children into it before closing it.
	 */
	private void escribirCausas() {
		try {
			
			writer.writeStartElement("Regularizacion");

			Boolean bool = (Boolean)modelo.getValor("CAUSA",1);
			if (bool) {
				writer.writeStartElement("Causa");
				writer.writeCharacters("1");								
				writer.writeEndElement();
			}
			bool = (Boolean)modelo.getValor("CAUSA",2);
			if (bool) {
				writer.writeStartElement("Causa");
				writer.writeCharacters("2");								
				writer.writeEndElement();
			}
			bool = (Boolean)modelo.getValor("CAUSA",3);
			if (bool) {
				writer.writeStartElement("Causa");
				writer.writeCharacters("3");								
				writer.writeEndElement();
			}
			bool = (Boolean)modelo.getValor("CAUSA",4);
			if (bool) {
				writer.writeStartElement("Causa");
				writer.writeCharacters("4");								
				writer.writeEndElement();
			}
			bool = (Boolean)modelo.getValor("CAUSA",5);
			if (bool) {
				writer.writeStartElement("Causa");
				writer.writeCharacters("5");								
				writer.writeEndElement();
			}
			bool = (Boolean)modelo.getValor("CAUSA",6);
			if (bool) {
				writer.writeStartElement("Causa");
				writer.writeCharacters("6");								
				writer.writeEndElement();
			}
			bool = (Boolean)modelo.getValor("CAUSA",7);
			if (bool) {
				writer.writeStartElement("Causa");
				writer.writeCharacters("7");								
				writer.writeEndElement();
			}
			bool = (Boolean)modelo.getValor("CAUSA",8);
			if (bool) {
				writer.writeStartElement("Causa");
				writer.writeCharacters("8");								
				writer.writeEndElement();
			}
			bool = (Boolean)modelo.getValor("CAUSA",9);
			if (bool) {
				writer.writeStartElement("Causa");
				writer.writeCharacters("9");								
				writer.writeEndElement();
			}
			bool = (Boolean)modelo.getValor("CAUSA",10);
			if (bool) {
				writer.writeStartElement("Causa");
				writer.writeCharacters("10");								
				writer.writeEndElement();
			}
			bool = (Boolean)modelo.getValor("CAUSA",11);
			if (bool) {
				writer.writeStartElement("Causa");
				writer.writeCharacters("11");								
				writer.writeEndElement();
			}
			bool = null;
			
		} catch (XMLStreamException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Writes one Descendiente per list entry, in list order. Each has AñoNacimiento, an
	 * AñoAdopcion only when that value is not 0, and an empty ComputadoEntero when isPorEntero is
	 * true. It also gets the same Discapacidad choice as the retenido: 1 gives Grado1, with
	 * MovilidadReducida inside when flagged, 2 gives Grado2, and any other value gives nothing. An
	 * empty list writes nothing.
	 */
	private void escribirDescendientes(List<? extends DescendienteBean> lista) {
		try {
		int num = lista.size();

		DescendienteBean des;
		for (int i=0; i<num; i++) {
			des = lista.get(i);
							
				writer.writeStartElement("Descendiente");
				writer.writeStartElement("AñoNacimiento");
				writer.writeCharacters(des.getAnioNacimiento().toString());
				writer.writeEndElement();
				
				// The != 0 test unboxes the adoption year, so a null value throws here.
				if (des.getAnioAdopcion() != 0)
				{
					writer.writeStartElement("AñoAdopcion");
					writer.writeCharacters(des.getAnioAdopcion().toString());
					writer.writeEndElement();
				}

				if (des.isPorEntero()) writer.writeEmptyElement("ComputadoEntero");
				
				if (des.getDiscapacidad()==1){
					{
						writer.writeStartElement("Discapacidad");
						if (des.isMovilidadReducida()) 
						{ 
							writer.writeStartElement("Grado1");
							writer.writeEmptyElement("MovilidadReducida");
							writer.writeEndElement();	
						} else {
							writer.writeEmptyElement("Grado1");
						}
						writer.writeEndElement();
					}
				} else if (des.getDiscapacidad() == 2){
					writer.writeStartElement("Discapacidad");
					writer.writeEmptyElement("Grado2");
					writer.writeEndElement();
				}
			
			// Closes this Descendiente before the next entry starts.
			writer.writeEndElement();

		}
		
	} catch (XMLStreamException e) {
		e.printStackTrace();
	}		
	}
	
	/**
	 * Writes one Ascendiente per list entry, in list order, with AñoNacimiento and Convivencia as
	 * the text of their getters. It adds the same Discapacidad choice used for descendants; an
	 * empty list writes nothing.
	 */
	private void escribirAscendientes(List<AscendienteBean> lista) {
		try {
		int num = lista.size();
		AscendienteBean asc;
		for (int i=0; i<num; i++) {

			asc = lista.get(i);

			writer.writeStartElement("Ascendiente");
			writer.writeStartElement("AñoNacimiento");
			writer.writeCharacters(asc.getAnioNacimiento().toString());
			writer.writeEndElement();
			writer.writeStartElement("Convivencia");
			writer.writeCharacters(asc.getConvivencia().toString());
			writer.writeEndElement();

				if (asc.getDiscapacidad()==1){
					{
						writer.writeStartElement("Discapacidad");
						if (asc.isMovilidadReducida()) 
						{ 
							writer.writeStartElement("Grado1");
							writer.writeEmptyElement("MovilidadReducida");
							writer.writeEndElement();	
						} else {
							writer.writeEmptyElement("Grado1");
						}
						writer.writeEndElement();
					}
				} else if (asc.getDiscapacidad() == 2){
					writer.writeStartElement("Discapacidad");
					writer.writeEmptyElement("Grado2");
					writer.writeEndElement();
				}
			// Closes this Ascendiente before the next entry starts.
			writer.writeEndElement();
		}

	} catch (XMLStreamException e) {
		e.printStackTrace();
	}		
	}
}
