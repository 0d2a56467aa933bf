/*
 * Validates and computes the yearly withholding rate and amount for one wage earner, keeping every
 * input, intermediate and result in a PerceptorBean under string keys. validar derives descendant
 * and ascendant counts, sorts descendants and sets the regularization flag, then adds a coded
 * error for each rule broken and returns true only when the error list is empty. calcular must
 * follow validar, since it reads those counts and the sorted list; it chains steps from deductible
 * expenses to base, quota, rate and annual amount, then recalculates when regularization applies.
 * validarPostCalculos and the aviso methods inspect the results, and createPerceptorBeanFromJson
 * builds the bean with Gson.
 */
package es.selbezo.pret.c200.c230.imp.srv;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import es.selbezo.pret.c200.api.bean.AscendienteBean;
import es.selbezo.pret.c200.api.bean.DescendienteBean;
import es.selbezo.pret.c200.api.bean.ErrorValidacionBean;
import es.selbezo.pret.c200.api.bean.PerceptorBean;
import es.selbezo.pret.c200.api.bean.PerceptorBeanTipos;
import es.selbezo.pret.c200.c230.api.srv.CalculoRetencionesSrv;
import es.selbezo.pret.c200.imp.bean.AscendienteBeanImpl;
import es.selbezo.pret.c200.imp.bean.DescendienteBeanImpl;
import es.selbezo.pret.c200.imp.bean.ErrorValidacionBeanImpl;
import es.selbezo.pret.c200.imp.bean.PerceptorBeanImpl;
import es.selbezo.pret.c200.util.ValidaNif;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;

/**
 * Has no instance fields: each public method works only on the PerceptorBean it is given, and the
 * private steps hand values to each other through getValor and setValor keys, so renaming a key in
 * one step breaks every later step that reads it.
 */
public class CalculoRetencionesSrvImpl implements CalculoRetencionesSrv {

	private static final long serialVersionUID = 1L;

	private static final String REGULARIZACION_CONSIGNADA = "regularización consignada.";
	/**
	 * Message shared by R9032, R9037 and R9046, raised when cause 9, 10 or 11 is selected together
	 * with any other cause from 1 to 11.
	 */
	private static final String REGULARIZACION_INCOMPATIBLES_ENTRE_SI = "Ha seleccionado causas de regularización incompatibles entre sí.";

	/**
	 * Characters accepted by validaNifMayus: only uppercase A to Z and digits, so lowercase
	 * letters, spaces and accented letters make a NIF fail with R9002, R9006 or R9016.
	 */
	public static final String VALIDOSNIF = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";

	// 33007.20
	private static final BigDecimal LIMITE_33007_CON_20 = new BigDecimal("33007.20");

	// 22000
	private static final BigDecimal LIMITE_22000 = new BigDecimal("22000.00");
	// 0,43
	private static final BigDecimal LIMITE = new BigDecimal("0.43");
	// 0,02
	private static final BigDecimal CERODOS = new BigDecimal("0.02");
	// 1200.00
	private static final BigDecimal BD1200 = new BigDecimal("1200.00");
	// 600.00
	private static final BigDecimal BD600 = new BigDecimal("600.00");
	// 0,30
	private static final BigDecimal BD030 = new BigDecimal("0.30");
	// 90000.00
	private static final BigDecimal BD90000 = new BigDecimal("90000.00");
	// 5550.00
	private static final BigDecimal BD5550 = new BigDecimal("5550.00");
	// 2000.00
	private static final BigDecimal BD2000 = new BigDecimal("2000.00");
	// 1400
	private static final BigDecimal BD1400 = new BigDecimal("1400.00");
	// 8100
	private static final BigDecimal BD8100 = new BigDecimal("8100.00");
	// 7750.00
	private static final BigDecimal BD7750 = new BigDecimal("7750.00");
	// 3500.00
	private static final BigDecimal BD3500 = new BigDecimal("3500.00");
	// 1150
	private static final BigDecimal BD1150 = new BigDecimal("1150.00");
	// 2400
	private static final BigDecimal BD2400 = new BigDecimal("2400.00");
	// 2700
	private static final BigDecimal BD2700 = new BigDecimal("2700.00");
	// 4000
	private static final BigDecimal BD4000 = new BigDecimal("4000.00");
	// 4500
	private static final BigDecimal BD4500 = new BigDecimal("4500.00");
	// 2800
	private static final BigDecimal BD2800 = new BigDecimal("2800.00");
	// 9000.00
	private static final BigDecimal BD9000 = new BigDecimal("9000.00");
	// 3000.00
	private static final BigDecimal BD3000 = new BigDecimal("3000.00");
	// 1980
	private static final BigDecimal BD1980 = new BigDecimal("1980.00");
	// 2
	private static final BigDecimal BD2 = new BigDecimal("2.00");
	// 5565
	private static final BigDecimal BD5565 = new BigDecimal("5565.00");
	// 13115
	private static final BigDecimal BD13115 = new BigDecimal("13115.00");
	// 16825
	private static final BigDecimal BD16825 = new BigDecimal("16825.00");
	// 1,5
	private static final BigDecimal BD15 = new BigDecimal("1.5");
	//0,40
	private static final BigDecimal BD040 = new BigDecimal("0.40");
	//660,14
	private static final BigDecimal BD66014 = new BigDecimal("660.14");
	//12450
	private static final BigDecimal BD12450 = new BigDecimal("12450.00");
	//0,19
	private static final BigDecimal BD019 = new BigDecimal("0.19");
	//20200
	private static final BigDecimal BD20200 = new BigDecimal("20200.00");
	//2365.50
	private static final BigDecimal BD236550 = new BigDecimal("2365.50");
	//0,24
	private static final BigDecimal BD024 = new BigDecimal("0.24");
	//60000
	private static final BigDecimal BD60000 = new BigDecimal("60000.00");
	//8725.50
	private static final BigDecimal BD872550 = new BigDecimal("8725.50");
	//0,45
	private static final BigDecimal BD045 = new BigDecimal("0.45");
	//17901.50
	private static final BigDecimal BD1790150 = new BigDecimal("17901.50");
	//0,47
	private static final BigDecimal BD047 = new BigDecimal("0.47");
	//300000
	private static final BigDecimal BD300000 = new BigDecimal("300000.00");
	//125901.50
	private static final BigDecimal BD12590150 = new BigDecimal("125901.50");
	//35200
	private static final BigDecimal BD35200 = new BigDecimal("35200.00");
	//4225.50
	private static final BigDecimal BD42255 = new BigDecimal("4225.50");
	//0,37
	private static final BigDecimal BD037 = new BigDecimal("0.37");
	
	/**
	 * Labels stored in comhijo1 to comhijo3 by calculoYComputoDeDescendientes, chosen by whether
	 * the descendant's isPorEntero selected the factor UNO.
	 */
	private static final String POR_MITAD = "Por mitad";
	private static final String POR_ENTERO= "Por entero";
	/**
	 * Key of the descendant list sorted by birth year; ordenarDescendientes rebuilds it, and the
	 * minimum calculations read it by index, so its order decides which descendant counts as
	 * first, second and so on.
	 */
	private static final String DESCENDIENTES_ORDENADOS = "descendientesOrdenados";	
	
	//Errores
	private static final String ERR_RETRIBA = "retriba";
	/**
	 * These keys serve twice: as names passed to getValor and getValorAsBigDecimal, and as the
	 * field reported in each ErrorValidacionBeanImpl.
	 */
	private static final String ERR_MINORADO = "minorado";
	private static final String ERR_MINOPAGOA = "minopagoa";
	private static final String ERR_TIPOA = "tipoa";
	private static final String ERR_MINPERFAA = "minperfaa";
	private static final String ERR_BASEA = "basea";
	private static final String ERR_CAUSA = "causa";
	private static final String ERR_PRESVIV = "presviv";
	private static final String ERR_DESCENDIENTES = "descendientes";
	private static final String ERR_NIFCON= "nifcon";
	private static final String ERR_ANOPER = "anoper";
	private static final String ERR_NIFPER ="nifper";
	private static final String ERR_NIFRET = "nifret";
	private static final String ERR_SITUFAM = "situfam";
	private static final String ERR_PERCIBIDO = "percibido";
	private static final String ERR_RETRIB = "retrib";
	private static final String ERR_IRREGULAR1 = "irregular1";
	
	//tablas retenciones
	
	private static final BigDecimal BD17634 = new BigDecimal("17634.00");
	/**
	 * Thresholds picked by situfam and numdes, together with BD17634 just above;
	 * rendimientosExentosDeRetencion uses them to decide exemption and
	 * rendimientosSujetosARetencion uses the same ones to derive the quota limit, so both methods
	 * must change together. BD17634 is the largest of them, which lets the exemption check filter
	 * against it first.
	 */
	private static final BigDecimal BD15947 = new BigDecimal("15947.00");
	private static final BigDecimal BD17100 = new BigDecimal("17100.00");
	private static final BigDecimal BD15456 = new BigDecimal("15456.00");
	private static final BigDecimal BD16481 = new BigDecimal("16481.00");
	private static final BigDecimal BD14000 = new BigDecimal("14000.00");
	private static final BigDecimal BD14516 = new BigDecimal("14516.00");
	private static final BigDecimal BD15093 = new BigDecimal("15093.00");
	

	/**
	 * Runs general checks and then either the regularization checks or the no-regularization
	 * checks, adding one error per broken rule instead of stopping at the first, so a caller sees
	 * every problem at once. It also writes derived values (counts, sorted descendants,
	 * regularizacion) into the bean as side effects that calcular later depends on. esFicheroXML
	 * only changes which code and text are used for a missing birth year and a missing percibido.
	 */
	@Override
	public boolean validar(PerceptorBean pb, boolean esFicheroXML) {
		/*
		 * [1] Validaciones generales.
		 */
		
		calculoYComputoDeDescendientes(pb);
		// Both computations run before any check because step 5 reads numdes, and
		// setRegularizacion must run before the regularizacion value is read in step 15.
		calculoYComputoDeAscendientes(pb);

		//Se determina si la casilla "Regularización consignada" ha de estar seleccionada o no en función de la selección de las distintas causas de regularización descritas en el modelo.
		setRegularizacion(pb);
		
		//Si no existe la lista de errores se inicia
		if(pb.getErr() == null){			
			// borrarErr is called only when there is no list yet; a list already holding entries
			// is kept, so those entries also count against the final isEmpty result.
			pb.borrarErr();			
		} 		
	
		//Paso 1 Recuperar el NIFRET, comprobar por dígito de control si es correcto.		
		ValidaNif vln = new ValidaNif();
		// Checks run as an else-if chain so at most one retainer NIF error is raised: empty first
		// (R9001), then characters outside VALIDOSNIF (R9002), then the outcome of checkNif
		// (R9003). checkNif is called before the chain so its outcome is ready for the last
		// branch.
		String nifRet = (String) pb.getValor(ERR_NIFRET);
		// A result of -1, or isOk() being false after checkNif, both count as an invalid NIF.
		int resul = vln.checkNif(nifRet);
		if(("").equals(nifRet.trim())) pb.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "R9001", "No existe NIF del retenedor.", ERR_NIFRET, -1));
		else if (!validaNifMayus(nifRet)) {
			pb.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "R9002", "El NIF del retenedor es incorrecto.", ERR_NIFRET, -1)) ;			
		}else	if(resul == -1 || !vln.isOk())pb.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "R9003", "El NIF del retenedor es incorrecto.", ERR_NIFRET, -1));
		
		//Paso 2 Si el NIF y el nombre del retenedor están informados, se validan los caracteres del nombre
		String nifRetenedor = (String) pb.getValor(ERR_NIFRET);
		// The name is checked only when both NIF and name are present. checkNif runs again on the
		// same value so resul reflects this NIF before esPersonaFisica is asked.
		String nombreRetenedor = (String) pb.getValor("aperet");
		if(!("").equals(nifRetenedor.trim()) && !("").equals(nombreRetenedor)){
			resul = vln.checkNif(nifRetenedor);
			// A natural person's name must pass esAlfabeticoAEAT (letters and a few punctuation
			// marks); any other holder's name may also use digits, ';' and '/' through
			// esAlfanumericaAEAT.
			if(vln.esPersonaFisica(resul, false) && !(esAlfabeticoAEAT(nombreRetenedor)) ||
					(!vln.esPersonaFisica(resul, false) && !esAlfanumericaAEAT(nombreRetenedor)))
				pb.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "R9004", "Nombre del retenedor incorrecto.", ERR_NIFPER, -1));
		}

		//Paso 3 Recuperar el NIFPER, comprobar que está informado y es de persona física.		
		String nifPer = (String) pb.getValor(ERR_NIFPER);
		// The natural-person test comes before the character test, so a NIF that is both malformed
		// and not a natural person's reports R9005 rather than R9006.
		resul = vln.checkNif(nifPer);
		if(("").equals(nifPer.trim()) || !vln.esPersonaFisica(resul, false)) pb.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "R9005", "NIF del perceptor obligatorio de persona física.", ERR_NIFPER, -1) );
		else if(!validaNifMayus(nifPer)) {
			pb.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "R9006", "NIF del perceptor obligatorio de persona física.", ERR_NIFPER, -1));			
		} else if(resul == -1 || !vln.isOk())	pb.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "R9007", "NIF del perceptor incorrecto.", ERR_NIFPER, -1));
		
		//Paso 4 Recuperar el anoPer, comprobar que está informado y dentro del rango 1910 - 2023
		boolean bValidarRangoAnio = true;
		// Zero stands for a missing year; it raises R9010 for screen input or R9011 for XML input,
		// and clears bValidarRangoAnio so the range check below does not add a second error.
		Integer anioPer = (Integer) pb.getValor(ERR_ANOPER);
		if(anioPer == 0){//obligatorio
			if(!esFicheroXML) pb.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "R9010", "Año de nacimiento del perceptor obligatorio.", ERR_ANOPER, -1));	
			else pb.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "R9011", "Año nacimiento perceptor incorrecto.", ERR_ANOPER, -1));
			bValidarRangoAnio = false;
		}
		// Example: 1905 gives R9012, as does 2024; 1910 and 2023 pass because both bounds are
		// inclusive.
		if(bValidarRangoAnio && (anioPer < 1910 || anioPer > 2023)) pb.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "R9012", "Año nacimiento perceptor incorrecto.", ERR_ANOPER, -1));		
				
		//Paso 5 Situación familiar del perceptor es obligatoria
		int situFam = (Integer) pb.getValor(ERR_SITUFAM);
		// Only the values 1, 2 and 3 are accepted.
		if(situFam < 1 || situFam > 3) pb.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "R9013", "La situación familiar del perceptor es obligatoria.", ERR_SITUFAM, -1));
		int numDes = (Integer) pb.getValor("numdes");
		// numdes was set by calculoYComputoDeDescendientes at the top of this method and counts
		// every descendant in the list, whatever the age.
		if(situFam == 1 && numDes == 0) pb.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "R9014", "La situación familiar \"1\" exige que el contribuyente tenga al menos un descendiente que dé derecho a la reducción de la tributación conjunta para familias monoparentales.", ERR_SITUFAM, -1));
		
		//Paso 6
		if(situFam == 2){			
			// The spouse checks apply only to situation 2 and form an else-if chain, so at most
			// one spouse error is added; the equality test with nifPer is an exact String
			// comparison and comes last.
			String nifCon = (String) pb.getValor(ERR_NIFCON);
			resul = vln.checkNif(nifCon);
			if(("").equals(nifCon.trim())) pb.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "R9015", "NIF del cónyuge obligatorio.", ERR_NIFCON, -1));
			else if(!validaNifMayus(nifCon)) {
				pb.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "R9016",  "El NIF del cónyuge es incorrecto.", ERR_NIFCON, -1));				
			} else if(resul == -1 || !vln.isOk()) pb.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "R9017",  "El NIF del cónyuge es incorrecto.", ERR_NIFCON, -1));
			else if(!vln.esPersonaFisica(resul, false)) pb.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "R9018",  "El NIF del cónyuge ha de ser de persona física.", ERR_NIFCON, -1));
			else if(nifCon.equals(nifPer)) pb.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "R9019",  "El NIF del cónyuge no puede ser el mismo que el del contribuyente.", ERR_NIFCON, -1));
		}
		//Libera el obj java
		vln = null;
		
		//Paso 7
		int situPer = (Integer) pb.getValor("situper");
		// The working situation must be 1 to 4; the calculation later gives situper 2 the pension
		// reduction and situper 3 the unemployment reduction, and applies contract minimums only
		// for situper 1.
		if(situPer != 1 && situPer != 2 && situPer != 3 && situPer != 4) pb.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "R9020",  "Situación laboral del perceptor incorrecta.", "situper", -1));
		
		//paso 8
		int contrato = (Integer) pb.getValor("contrato");
		// The contract type is checked only for situation 1, the only value for which calcular
		// looks at contrato.
		if (situPer == 1 && contrato != 1 && contrato != 2 && contrato != 3 && contrato != 4) {
			pb.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "R9021",  "Tipo de contrato incorrecto.", "contrato", -1));
		}
				
		// Paso 9
		List<DescendienteBean> descendientes = (List<DescendienteBean>) pb.getValor(ERR_DESCENDIENTES);
		// Iterates the input list, not the sorted copy, so the index stored with R9022 and R9024
		// points at the entry as entered. Ages are measured against the fixed year 2023.
		int nD = descendientes.size();		
		for(int i = 0; i < nD; i++ ){
			// Example: born 1998 gives edad 25, which exceeds 24, so a descendant with
			// discapacidad 0 raises R9022; born 1999 gives 24 and passes.
			int edad = 2023 - descendientes.get(i).getAnioNacimiento();			
			if(edad > 24) { //25 años o más			
				if(descendientes.get(i).getDiscapacidad() == 0) {
					//descendiente de 25 años o más sin discapacidad
					pb.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "R9022",  "Descendientes mayores de 25 años sin discapacidad no dan derecho a mínimo.", ERR_DESCENDIENTES, i));
				}
			}
			//El año de adopción no puede ser anterior al año de nacimiento.
			if(descendientes.get(i).getAnioAdopcion() != 0 && descendientes.get(i).getAnioNacimiento() > descendientes.get(i).getAnioAdopcion()) pb.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "R9024",  "El año de adopción debe ser igual o mayor al año de nacimiento.", ERR_DESCENDIENTES, i));
		}
		//Libera la memoria
		descendientes = null;
		
		//Paso 10		
		// Menor 65 sin discapacidad
		List<AscendienteBean> ascendientes = (List<AscendienteBean>) pb.getValor("ascendientes");
		int nA = ascendientes.size();
		for(int i = 0; i < nA; i++ ){
			// Example: born 1960 gives edad 63, below 65, so an ascendant with discapacidad 0
			// raises R9023; born 1958 gives 65 and passes.
			int edad = 2023 - (ascendientes.get(i).getAnioNacimiento());			
			if(edad < 65){
				if(ascendientes.get(i).getDiscapacidad() == 0) {
					//ascendiente menor de 65 años sin discapacidad
					pb.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "R9023",  "Ascendientes menores de 65 años sin discapacidad no dan derecho a mínimo.", "ascendientes", i));						
				}
			}
		}
		//Libera la memoria
		ascendientes = null;
				
		// retrib is used by several later steps; a zero value raises R9025, which also keeps
		// calcular from dividing by zero when deriving tipo.
		BigDecimal retrib = pb.getValorAsBigDecimal(ERR_RETRIB); 
		
		//Paso 11
		if(retrib.compareTo(BigDecimal.ZERO) == 0)pb.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "R9025",  "Las retribuciones totales son obligatorias.", ERR_RETRIB, -1));

		//Paso 12
		BigDecimal irregular1 = pb.getValorAsBigDecimal(ERR_IRREGULAR1);
		// Both this cap and the 30 percent check below run, so a large amount can raise R9026 and
		// R90281 together.
		if (irregular1.compareTo(BD90000) > 0)	pb.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "R9026", "La cuantía máxima de la reducción (art.º 18.2 LIRPF) no puede superar el importe de 90.000 euros.", ERR_IRREGULAR1, -1));
		
		//Paso 12.a
		if(irregular1.compareTo( retrib.multiply(BD030)) > 0){
			// Example: retrib 50000.00 gives 30 percent as 15000.0000, so irregular1 16000.00
			// raises R90281 while 15000.00 passes.
			pb.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "R90281",  "La cuantía máxima de la reducción (art.18.2 LIRPF) no puede superar con carácter general, el 30% de las retribuciones totales.", ERR_IRREGULAR1, -1));
		}
		
		//Paso 13
		Boolean presviv = (Boolean) pb.getValor(ERR_PRESVIV);		
		// The comparison is inclusive: retrib of exactly 33007.20 with presviv set already raises
		// R9028, matching the strict less-than test calcular uses before granting the 2 percent
		// reduction.
		if (presviv && retrib.compareTo(LIMITE_33007_CON_20) >= 0) {
			pb.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "R9028", "Las retribuciones totales anuales consignadas no son inferiores a 33.007,20 euros, por lo que en la pantalla de datos económicos deberá desactivarse la casilla relativa a los pagos por préstamos destinados a la adquisición o rehabilitación de la vivienda habitual del perceptor.", ERR_PRESVIV, -1));			
		}				
	
		//Paso 15
		boolean regularizacion = (Boolean) pb.getValor("regularizacion");		
		// All pre-regularization inputs are read once here and shared by both branches below.
		BigDecimal tipoa = pb.getValorAsBigDecimal(ERR_TIPOA);
		BigDecimal minperfaa= pb.getValorAsBigDecimal(ERR_MINPERFAA);
		BigDecimal basea= pb.getValorAsBigDecimal(ERR_BASEA);
		// The cause array is addressed from index 1 to 11 with index 0 never read, so it needs at
		// least 12 entries; the loops below use indices up to 11 directly.
		boolean[] causa = (boolean[]) pb.getValor(ERR_CAUSA);
		
		boolean minorado = (Boolean) pb.getValor(ERR_MINORADO);
		BigDecimal minopagoa = pb.getValorAsBigDecimal(ERR_MINOPAGOA);
		BigDecimal percibido = pb.getValorAsBigDecimal(ERR_PERCIBIDO);
		BigDecimal retriba = pb.getValorAsBigDecimal(ERR_RETRIBA);
		BigDecimal importea = pb.getValorAsBigDecimal("importea");
		boolean resiceme = (Boolean) pb.getValor("resiceme");
		boolean rencemea = (Boolean) pb.getValor("rencemea");
		boolean renceme = (Boolean) pb.getValor("renceme");
				
		// regularizacion was set by setRegularizacion from the causes, so this branch runs when at
		// least one cause from index 1 is selected.
		if(regularizacion){
			
			//CAUSA_09
			if(causa[9]){
			
				//15.01-Si la causa de regularizacion es la 9 no puede seleccionarse ninguna otra causa de regularizacion
				for(int i= 1; i <= 11; i++){
					// Stops at the first other selected cause, so only one R9032 is added however
					// many causes are combined with cause 9; the same pattern follows for causes
					// 10 and 11.
					if(causa[i] && i!= 9) {
						pb.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "R9032",  REGULARIZACION_INCOMPATIBLES_ENTRE_SI , ERR_CAUSA, 9));
						break;				
					}
				}
							
				//15.02 - Si la causa de regularización es la  9, es obligatorio indicar que el perceptor ha comunicado que efectúa pagos por préstamos
				if(!presviv) {
					// Cause 9 requires presviv; together with step 13 it also requires retrib
					// below 33007.20.
					pb.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "R9033",  "Si el perceptor no comunica que efectúa pagos por préstamos, la causa de regularización no puede ser la realización de pagos por préstamos destinados para la adquisición de la vivienda habitual.", ERR_PRESVIV, -1));
				}
				
				//15.03 - Basea debe ser 0
				if(basea.compareTo(BigDecimal.ZERO) > 0) {
					// Under cause 9 the fields basea, minperfaa and tipoa must stay at zero; each
					// positive one adds its own error.
					pb.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "R9034",  "Base para calcular el tipo de retención determinada antes de la regularización incompatible con la causa de regularización consignada.", ERR_BASEA, -1));
				}
						
				//15.04 - minperfaa = 0
				if (minperfaa.compareTo(BigDecimal.ZERO) > 0){
					pb.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "R9035",  "Mínimo personal y familiar determinado antes de la regularización incompatible con la causa de regularización consignada.", ERR_MINPERFAA, -1));
				}
									
				//15.05 - tipoa validacion
				if (tipoa.compareTo(BigDecimal.ZERO) > 0) {
					pb.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "R9036", "Tipo de retención aplicado con anterioridad a la regularización incompatible con la causa de regularización consignada.", ERR_TIPOA, -1));
				}	
			}	
			
			//CAUSA_10
			if(causa[10]){
			
				//15.06-Si la causa de regularizacion es la 10 no puede seleccionarse ninguna otra causa de regularizacion
				for(int i= 1; i <= 11; i++){
					if(causa[i] && i!= 10) {
						pb.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "R9037",  REGULARIZACION_INCOMPATIBLES_ENTRE_SI, ERR_CAUSA, 10));
						break;				
					}
				}
				
				//15.07 - Basea debe ser 0
				if (basea.compareTo(BigDecimal.ZERO) > 0) {
					pb.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "R9038",  "Base para calcular el tipo de retención determinada antes de la regularización incompatible con la causa de regularización consignada.", ERR_BASEA, -1));
				}
				
				//15.08 - minperfaa = 0
				if (minperfaa.compareTo(BigDecimal.ZERO) > 0) {
					pb.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "R9039", "Mínimo personal y familiar determinado antes de la regularización incompatible con la causa de regularización consignada.", ERR_MINPERFAA,-1));
				}
				
				//15.09 - Tipoa
				if (tipoa.compareTo(BigDecimal.ZERO) > 0) {
					pb.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "R9040",  "Tipo de retención aplicado con anterioridad a la regularización incompatible con la causa de regularización consignada.", ERR_TIPOA, -1));
				}				
								
				//15.10 - Si el perceptor ha comunicado que efectúa pagos por préstamos la causa de regularización 10 no es válida.
				if (presviv && retrib.compareTo(LIMITE_33007_CON_20) < 0) {
					// Under cause 10, presviv with retrib below 33007.20 raises R9041; step 41
					// further down raises R9081 for presviv whatever retrib is, so both may
					// appear.
					pb.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "R9041", "Si el perceptor ha comunicado que efectúa pagos para el préstamo de su vivienda la causa de regularización no puede ser la improcedencia de reducción del tipo de retención por pagos de préstamos destinados a la adquisición o rehabilitación de su vivienda habitual.", ERR_PRESVIV,-1));
				}
			}
						
			//Paso 16
			//Si antes de la regularización se aplicó minoración, minopagoa debe estar informado
			if(minorado && minopagoa.compareTo(BigDecimal.ZERO) == 0){
				// Applies to every regularization: when minorado is set, minopagoa must be
				// non-zero.
				pb.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "R9042",  "Debe consignar el importe de la minoración por pagos de préstamos para vivienda antes de la regularización.", ERR_MINOPAGOA,-1));
			}
						
			// Paso 17	
			if (minorado && (minopagoa.compareTo(BD66014) > 0 || minopagoa.compareTo(retriba.multiply(CERODOS).setScale(2, BigDecimal.ROUND_DOWN)) > 0)) {
				// Example: retriba 20000.00 gives 2 percent as 400.00 after truncating to cents,
				// so minopagoa 450.00 raises R9044 even though it is below 660.14; either limit
				// alone is enough.
				pb.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "R9044",  "El importe de la minoración por pagos de préstamos para vivienda determinado antes de la regularización no puede superar el 2 por 100 de las retribuciones totales anuales determinadas antes de la regularización ni tampoco ser mayor de 660,14 euros.", ERR_MINORADO, -1));
			}				
						
			//Paso 18						
			if (!causa[9] && !causa[11] && presviv && !minorado) {
				// Fires when presviv is set and no minoration was applied before, unless the cause
				// is 9 or 11.
				pb.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "R9045",  "Si el perceptor ha comunicado que realiza pagos para el préstamo de su vivienda y antes de la regularización no se aplicó minoración por dicho concepto por pagos, la causa de regularización debe ser \"El perceptor ha comunicado que realiza pagos por préstamos destinados a la adquisición o rehabilitación de su vivienda habitual\".", ERR_MINORADO, -1));
			}
					
			//CAUSA_11 
			if (causa[11]) {							
						
				//18. 11.01
				for (int i = 1; i <= 11; i++) {
					// Cause 11 must stand alone and every pre-regularization figure must be empty:
					// importea, basea, minperfaa, tipoa, retriba and minopagoa at zero, rencemea
					// and minorado unset. Each field adds its own error, all tagged with cause
					// index 11.
					if (causa[i] && i != 11) {
						pb.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "R9046",  REGULARIZACION_INCOMPATIBLES_ENTRE_SI, ERR_CAUSA,11));
						break;
					}		
				}
						
				//18.11.02 - Importea
				if (importea.compareTo(BigDecimal.ZERO) > 0) {
					pb.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "R9051",  "Retenciones totales anuales determinadas antes de la regularización incompatible con Otras causas de regularización.", ERR_CAUSA,11));	
				}
						
				//18.11.03 - basea
				if (basea.compareTo(BigDecimal.ZERO) > 0) {
					pb.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "R9053",  "Base para calcular el tipo de retención determinada antes de la regularización incompatible con Otras causas de regularización.", ERR_CAUSA,11));						
				}
				
				//18.11.04 - minperfaa
				if (minperfaa.compareTo(BigDecimal.ZERO) > 0) {
					pb.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "R9054", "Mínimo personal y familiar determinado antes de la regularización incompatible con Otras causas de regularización.", ERR_CAUSA,11));
				}
						
				//18.11.05 - tipoa
				if (tipoa.compareTo(BigDecimal.ZERO) > 0) {
					pb.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "R9055",  "Tipo de retención aplicado con anterioridad a la regularización incompatible con Otras causas de regularización.", ERR_CAUSA,11));
				}
				//18.11.06 - retriba 
				if (retriba.compareTo(BigDecimal.ZERO) > 0) {
					pb.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "R9047", "Retribuciones anuales consideradas con anterioridad a la regularización incompatible con Otras causas de regularización.", ERR_CAUSA,11));
				}
				//18.11.07 - rencemea == S
				if (rencemea) {
					pb.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "R9048", "Los rendimientos anteriores a la regularización fueron obtenidos en Ceuta o Melilla o La Palma incompatible con Otras causas de regularización.", ERR_CAUSA,11));
				}
				//18.11.08 - Minorado == S
				if (minorado) {
					pb.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "R9049", "En algún momento antes de la regularización se aplicó minoración por pagos de préstamos para vivienda es incompatible con otras causas de regularización." , ERR_CAUSA,11));					
				}
				
				//18.11.09 - minopagoa == 0
				if (minopagoa.compareTo(BigDecimal.ZERO) != 0) {
					pb.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "R9050", "Importe de la minoración por pagos de préstamos para vivienda determinado antes de la regularización es incompatible con otras causas de regularización.", ERR_CAUSA,11));								
				}
							
			}else if(!causa[11]){
				//Paso 19
				if (retriba.compareTo(percibido) < 0) {
					// Reached whenever cause 11 is not selected: retriba must be at least
					// percibido and must be non-zero.
					pb.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "R9056",  "Las Retribuciones ya satisfechas con anterioridad a la regularización no pueden ser superiores a las Retribuciones anuales consideradas con anterioridad.", ERR_RETRIBA,-1));
				}
						
				//Paso 20	
				if (retriba.compareTo(BigDecimal.ZERO) == 0){				
					pb.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "R9057",  "Las retribuciones anuales consideradas con anterioridad a la regularización son obligatorias.", ERR_RETRIBA,-1));
				}	

				//Paso 21	
				if(!causa[9] && !causa[10] && minperfaa.compareTo(BigDecimal.ZERO) == 0 ){
					// minperfaa is required only when neither cause 9 nor cause 10 is selected,
					// since those causes require it to be zero.
					pb.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "R9058",  "Mínimo personal y familiar determinado antes de la regularización es obligatorio.", ERR_MINPERFAA,-1));					
				}
							
			//Paso 21b
			}if (percibido.compareTo(BigDecimal.ZERO) == 0) {
				if (!esFicheroXML) {
					pb.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "R9059",   "Las retribuciones ya satisfechas con anterioridad a la regularización son obligatorias.", ERR_PERCIBIDO, -1));
				}else{
					pb.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "R9060",   "Falta contenido en Retribuciones ya satisfechas.", ERR_PERCIBIDO, -1));
				}

			}			
			//Paso 22
			if(retrib.compareTo(percibido) <= 0){
				// Requiring retrib strictly above percibido keeps retrib minus percibido positive,
				// and regularizacion in calcular divides by that difference when deriving tiporeg.
				pb.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "R9061",  "Las Retribuciones totales consignadas en Datos económicos (importes anuales) no pueden ser inferiores o iguales a las Retribuciones ya satisfechas con anterioridad a la regularización.", ERR_RETRIB,-1));
			}
					
			//Paso 23
			int i;
			// Finds the first selected cause from index 1; reaching causa.length means none is
			// set.
			for(i= 1; i < causa.length; i++){
				if(causa[i]) break;
			}			
			// Si el bucle ha recorrido todo el array es porque ninguna de las causas está seleccionada
			if(i == causa.length) {
				pb.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "R9062", "No ha seleccionado ninguna causa de regularización.", ERR_CAUSA, -1));
			}
					
			//Paso 24
			if(causa[3] && pb.getValorAsBigDecimal("conyuge").compareTo(BigDecimal.ZERO) == 0){
				// Causes 3 and 4 each need their amount: conyuge for cause 3, anualidades for
				// cause 4. Both amounts also feed redu and the quota split in calcular.
				pb.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "R9063", "No ha consignado el importe de la Pensión compensatoria a favor del cónyuge.", "conyuge",-1));
			}		
					
			//Paso 25
			if(causa[4] && pb.getValorAsBigDecimal("anualidades").compareTo(BigDecimal.ZERO) == 0){
				pb.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "R9064", "No ha consignado el importe de las Anualidades por alimentos a favor de hijos.", "anualidades",-1));
			}
					
			//Paso 26
			if(causa[5] && situFam != 3){
				// Cause 5 demands situfam 3.
				pb.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "R9065",  "Si selecciona como causa de regularización el cambio de la situación familiar '2' a la situación familiar '3', sólo puede seleccionar situación familiar '3'.", ERR_SITUFAM,-1));
			}
					
			//Paso 27
			if((causa[6] && causa[7]) || (causa[6] && causa[8]) || (causa[7] && causa[8])){
				// Any two of causes 6, 7 and 8 together raise one R9066; all three together also
				// raise just one, since the tests are joined by or.
				pb.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "R9066", "Ha seleccionado dos causas de regularización incompatibles entre sí.", ERR_CAUSA,-1));
			}
					
			//Paso 29
			if(resiceme && causa[6]){
				// Steps 29 to 35 tie causes 6, 7 and 8 to the residence and income flags: cause 6
				// needs resiceme unset and rencemea set, cause 7 needs resiceme set, and cause 8
				// needs resiceme and rencemea set and renceme unset.
				pb.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "R9068", "Si el contribuyente tiene su residencia habitual y efectiva en Ceuta o Melilla o La Palma, la causa de regularización no puede ser la pérdida de la residencia habitual y efectiva en Ceuta o Melilla o La Palma.", ERR_CAUSA, 6));
			}
					
			//Paso 30
			if(!resiceme && causa[7]){
				pb.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "R9069", "Si el contribuyente no tiene su residencia habitual y efectiva en Ceuta o Melilla o La Palma, la causa de regularización no puede ser la adquisición de la residencia habitual y efectiva en Ceuta o Melilla o La Palma.", ERR_CAUSA, 7));
			}
					
			//Paso 31	
			if(!resiceme && causa[8]){
				pb.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "R9070", "Si el contribuyente no tiene su residencia habitual y efectiva en Ceuta o Melilla o La Palma, la causa de regularización no puede ser comenzar a realizar trabajos fuera de Ceuta o Melilla o La Palma por residentes en Ceuta o Melilla o La Palma.", "resiceme", -1));
			}
			
			//Paso 32			
			if(renceme && causa[8]){
				pb.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "R9071", "Si el contribuyente obtiene rendimientos en Ceuta o Melilla o La Palma, la causa de Regularización no puede ser comenzar a realizar trabajos fuera de Ceuta o Melilla o La Palma.", ERR_CAUSA, 8));
			}
					
			//Paso 34
			if(!rencemea && causa[6]){
				pb.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "R9072", "Si el contribuyente no obtenía rendimientos en Ceuta o Melilla o La Palma con anterioridad a la regularización, no podrá seleccionar como causa de regularización la pérdida de la residencia habitual y efectiva en Ceuta o Melilla o La Palma.", ERR_CAUSA, 6));
			}
					
			//Paso 35
			if(!rencemea && causa[8]){
				pb.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "R9073", "Si el contribuyente no obtenía rendimientos en Ceuta o Melilla o La Palma con anterioridad a la regularización, la causa de ésta no puede ser comenzar a realizar trabajos fuera de Ceuta o Melilla o La Palma.", ERR_CAUSA, 8));	
			}
			
			//Paso 39
			if (retrib.compareTo(retriba) > 0 && (causa[9] || causa[10])) {
				// Causes 9 and 10 require retrib to equal retriba; a rise raises R9079 and a fall
				// R9080, both tagged with index 9.
				pb.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "R9079", "La causa de regularización consignada es incompatible con el aumento del importe de las retribuciones totales anuales. En consecuencia, deberán efectuarse dos regularizaciones sucesivas: la primera, por la causa consignada, sin considerar el aumento de retribuciones, y la segunda, por la causa de regularización correspondiente a dicho aumento.", ERR_CAUSA, 9));
			}
			
			//Paso 40
			if (retrib.compareTo(retriba) < 0 && (causa[9] || causa[10])) {
				pb.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "R9080", "La causa de regularización consignada es incompatible con la disminución del importe de las retribuciones totales anuales. En consecuencia, deberán efectuarse dos regularizaciones sucesivas: la primera, por la causa de regularización correspondiente a la disminución de retribuciones, y la segunda, por la causa de regularización consignada.", ERR_CAUSA, 9));
			
			}		
							
			//Paso 41
			if(causa[10] && presviv){
				// Cause 10 is incompatible with presviv whatever the retribution, and step 42
				// further needs either minorado set or a non-zero minopagoa.
				pb.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "R9081",  "La causa de regularización consignada es incompatible con la activación de la casilla de la pantalla de Datos Económicos relativa a los pagos por préstamos destinados a la vivienda habitual del perceptor. En consecuencia, deberá desactivarse dicha casilla.", ERR_PRESVIV,-1));
			}
			
			//Paso 42
			if (causa[10] && minopagoa.compareTo(BigDecimal.ZERO) == 0 && !minorado) {
				pb.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "R9082", "Si la causa de regularización es la 10 debe indicar, que en algún momento se aplicó la minoración por pagos y consignar el importe de la misma anteriormente determinado." , ERR_MINOPAGOA,-1));
			}
			
			//Paso 45
			if(!causa[10] && !presviv && minopagoa.compareTo(CERODOS.multiply(percibido)) > 0){
				// Example: percibido 10000.00 gives a limit of 200.0000, so minopagoa 250.00
				// raises R9086 when neither cause 10 nor presviv is set.
				pb.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "R9086", "El importe de la minoración por pagos de préstamos para vivienda determinado antes de la regularización no puede superar el 2 por 100 de las retribuciones ya satisfechas con anterioridad a la regularización.", ERR_MINOPAGOA, -1));
			}
					
		}//FIN Hay regularización
		else if(!regularizacion) { 
			
			//07.01.Percibido
			if (percibido.compareTo(BigDecimal.ZERO) > 0) {
				// Without regularization every pre-regularization input must be empty: percibido,
				// retenido, retriba, importea, basea, minperfaa, tipoa and minopagoa at zero,
				// rencemea and minorado unset.
				pb.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "R9087", "Retribuciones ya satisfechas con anterioridad a la regularización incompatible con Regularización no cumplimentada.", ERR_PERCIBIDO,-1));		
			}
			//07.02.Retenido
			if (pb.getValorAsBigDecimal("retenido").compareTo(BigDecimal.ZERO) > 0) {
				pb.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "R9088", "Retenciones e ingresos a cuenta ya practicados incompatible con Regularización no cumplimentada.", "retenido", -1));
			}
			//07.03.Retriba
			if (retriba.compareTo(BigDecimal.ZERO) > 0) {
				pb.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "R9089", "Retribuciones anuales consideradas con anterioridad a la regularización incompatible con Regularización no cumplimentada.", ERR_RETRIBA,-1));
			}
			//07.04.
			if (importea.compareTo(BigDecimal.ZERO) > 0) {
				pb.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "R9090", "Retenciones totales anuales determinadas antes de la regularización incompatible con Regularización no cumplimentada.", "importea",-1));
			}									
			//07.05.rencemea= N
			if (rencemea) {				
				pb.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "R9077",  "Los rendimientos anteriores a la regularización fueron obtenidos en Ceuta o Melilla o La Palma incompatible con Regularización no cumplimentada.", ERR_CAUSA,-1));
			}			
			//07.06
			if (basea.compareTo(BigDecimal.ZERO) > 0) {
				pb.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "R9091", "Base para calcular el tipo de retención determinada antes de la regularización incompatible con Regularización no cumplimentada.", ERR_BASEA, -1));
			}
			//07.07
			if (minperfaa.compareTo(BigDecimal.ZERO) > 0){
				pb.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "R9092", "Mínimo personal y familiar determinado antes de la regularización incompatible con Regularización no cumplimentada.", ERR_MINPERFAA, -1));				
			}
			//07.08 - tipoa validacion
			if (tipoa.compareTo(BigDecimal.ZERO) > 0) {
				pb.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "R9093", "Tipo de retención aplicado con anterioridad a la regularización incompatible con Regularización no cumplimentada.", ERR_TIPOA, -1));
			}
			//07.09
			if (minorado) {				
				pb.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "R9075",  "Minoración por pagos de préstamos para vivienda antes de la regularización incompatible con Regularización no cumplimentada.", ERR_MINORADO, -1));
			}
			//07.10
			if (minopagoa.compareTo(BigDecimal.ZERO) != 0) {
				pb.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "R9076", "Importe de la minoración por pagos de préstamos para vivienda antes de la regularización incompatible con Regularización no cumplimentada.", "minopago", -1));															
			}			
			
			// Comprobar que hay alguna causa seleccionada
			// Paso 43
			int i;
			for(i = 1; i <= causa.length; i++){
				if(!causa[i]) break;
			}
			if(i == causa.length) {
				pb.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "R9078", "Si no hay Regularización no puede seleccionar ninguna causa de Regularización.", ERR_CAUSA, -1));
			}		
		}//FIN Sin regularización																					
	
		// True only when the list holds no error, including any that were there before this call.
		return (pb.getErr().isEmpty());
		
		
	}
	
	
	/**
	 * Chains the steps in an order each relies on: expenses before net income, net income and
	 * reductions before the base, the minimums before the quota, ceumeli before the rate, and the
	 * rate before the amount. It reads numdes, descendientesOrdenados and regularizacion but sets
	 * none of them, so validar must have run on the same bean first.
	 */
	@Override
	public void calcular(PerceptorBean pb) {
		/*
		 * [1] Condiciones carácter general.
		 * 
		 */
		calculosGastosDeducibles(pb);
		// rnt comes first, then red20 from rnt, then rntredu from rnt, otrosgastos of the expenses
		// step and red20.
		rendimientoNetoTrabajo(pb);
		reduccionPorObtencionDeRendimientosDelTrabajo(pb);
		rendimientoNetoReducido(pb);		
		// pension, hijos and desem must exist before baseParaCalcularElTipoDeretencion sums them
		// into redu; pension and desem are read again by the exemption and limit checks inside
		// cuotaDeRetencion.
		reduccionPensionistaDeLaSSOClasesPasivas(pb);
		reduccionMasDe2Descendientes(pb);
		reduccionPorSerDesempleado(pb);
		// minperfa computed here feeds cuota2 inside cuotaDeRetencion.
		minimoPersonalYFamiliar(pb);
		baseParaCalcularElTipoDeretencion(pb);
		cuotaDeRetencion(pb);
		// Sets ceumeli, which aplicacionReduccionPagoPrestamos, tipoDeRetencionAplicable and
		// regularizacion all read.
		tipoPrevioRetencion(pb);
		aplicacionReduccionPagoPrestamos(pb);
		tipoDeRetencionAplicable(pb);
		importeAnualRetencionesIngresosACuenta(pb);
		
		// The flag comes from setRegularizacion in validar; regularizacion starts from cuota and
		// overwrites the importe computed just before.
		if ((Boolean) pb.getValor("regularizacion")) {	
			regularizacion(pb);
		}		
	}
	
	/**
	 * Recomputes the rate and amount for a regularization. It first derives importereg from the
	 * quota according to the ceumeli, resiceme, renceme and rencemea flags (cases A to D), then
	 * minopago, then tiporeg as the rate that spreads what is still owed over the retribution
	 * still to be paid; it applies maxima and contract minimums and rebuilds importe. When only
	 * causes 1 to 4 are selected it may then lower the rate or amount by comparing with the
	 * earlier base and minimum.
	 */
	private void regularizacion(PerceptorBean pb) {
		boolean[] causa = (boolean[]) pb.getValor(ERR_CAUSA);
		
		Boolean rencemea = (Boolean) pb.getValor("rencemea");
		Boolean resiceme = (Boolean) pb.getValor("resiceme");
		Boolean renceme = (Boolean) pb.getValor("renceme");
		Boolean ceumeli = (Boolean) pb.getValor("ceumeli");
		BigDecimal retrib = pb.getValorAsBigDecimal(ERR_RETRIB);
		BigDecimal retriba = pb.getValorAsBigDecimal(ERR_RETRIBA);
		BigDecimal percibido = pb.getValorAsBigDecimal(ERR_PERCIBIDO);
		BigDecimal cuota = pb.getValorAsBigDecimal("cuota");
		
		BigDecimal aux1 = null;	//Para las operaciones con BigDecimal
		BigDecimal aux2 = null; //Para las operaciones con BigDecimal
			
		// Case B: the paid share keeps the full quota rate and the remaining share takes 40
		// percent of it; the C cases below swap these weights, and case D applies 40 percent to
		// all of it.
		if (ceumeli && !rencemea && causa[7]) {	//B			
			// Example: cuota 5000.00, retrib 30000.00 and percibido 10000.00 give 10000 ×
			// 0.1666666667 = 1666.666667 plus 20000 × 0.0666666667 = 1333.333334, about 3000.00;
			// the ten-place quotients leave a small remainder.
			aux1 = percibido.multiply(cuota.divide(retrib, 10, BigDecimal.ROUND_HALF_UP));
			aux2 = retrib.subtract(percibido).multiply(cuota.multiply(BD040).divide(retrib, 10, BigDecimal.ROUND_HALF_UP));
			pb.setValor("importereg", aux1.add(aux2));
			pb.escribirDesarrollo(new StringBuilder("IMPORTEREG = ").append(percibido).append(" * (").append(cuota).append(" / ").append(retrib).append(") + (").append(retrib).append(" - ").append(percibido).append(") * (").append(cuota).append(" * 0.40) / ").append(retrib).append(" = ").append(pb.getValor("importereg")).toString());			
		}
		else if (resiceme && !renceme && rencemea && causa[8]) { //C		
			// Both C cases weight the paid share at 40 percent of the quota and the remaining
			// share at the full quota; with the figures above they give 666.666667 plus
			// 3333.333334.
			aux1 = percibido.multiply(cuota.multiply(BD040).divide(retrib, 10, BigDecimal.ROUND_HALF_UP));
			aux2 = retrib.subtract(percibido).multiply(cuota.divide(retrib, 10, BigDecimal.ROUND_HALF_UP));
			pb.setValor("importereg",  aux1.add(aux2));
			pb.escribirDesarrollo(new StringBuilder("IMPORTEREG = ").append(percibido).append(" * (").append(cuota).append(" * 0.40) / ").append(retrib).append(" + (").append(retrib).append(" - ").append(percibido).append(") * ").append(cuota).append(" / ").append(retrib).append(" = ").append(pb.getValor("importereg")).toString());			
		}
		else if (!resiceme && !renceme && rencemea && causa[6]) { //C
			aux1 = percibido.multiply(cuota.multiply(BD040).divide(retrib, 10, BigDecimal.ROUND_HALF_UP));
			aux2 = retrib.subtract(percibido).multiply(cuota.divide(retrib, 10, BigDecimal.ROUND_HALF_UP));
			pb.setValor("importereg", aux1.add(aux2));				
			pb.escribirDesarrollo(new StringBuilder("IMPORTEREG = ").append(percibido).append(" * (").append(cuota).append(" * 0.40) / ").append(retrib).append(" + (").append(retrib).append(" - ").append(percibido).append(") * ").append(cuota).append(" / ").append(retrib).append(" = ").append(pb.getValor("importereg")).toString());
		}
		else if (ceumeli && rencemea) { ///D
			// Case D is reached only when neither B nor the C cases matched; ceumeli with rencemea
			// takes 40 percent of the whole quota, for example 5000.00 gives 2000.0000.
			pb.setValor("importereg", cuota.multiply(BD040));
			pb.escribirDesarrollo(new StringBuilder("IMPORTEREG = ").append(cuota).append(" * 0,40").toString());
		}
		else { // A
			// Case A keeps the quota unchanged whenever no flag combination above matched.
			pb.setValor("importereg", cuota);
			pb.escribirDesarrollo(new StringBuilder("IMPORTEREG = ").append(cuota).toString());
		}
		aux1 = null;
		aux2 = null;
		
		Boolean presviv = (Boolean) pb.getValor(ERR_PRESVIV);
		Boolean minorado = (Boolean) pb.getValor(ERR_MINORADO);
		BigDecimal minopagoa = pb.getValorAsBigDecimal(ERR_MINOPAGOA);
		
		
		// When no cause from 1 to 8 is selected, minopago is based on the retribution still to be
		// paid (retrib minus percibido); otherwise it is moved by the change from retriba to
		// retrib.
		if(!causa[1] && !causa[2] && !causa[3] && !causa[4] && !causa[5] && !causa[6]  && !causa[7] && !causa[8]) {			
			// Example: retrib 30000.00 and percibido 10000.00 give 2 percent of 20000.00 as
			// 400.0000; with minorado and minopagoa 150.00 the result is 550.0000.
			if(causa[9] && presviv && retrib.compareTo(LIMITE_33007_CON_20) < 0) { //A			
				BigDecimal aux = retrib.subtract(percibido);
				if(minorado) {				
					pb.setValor("minopago", minopagoa.add(aux.multiply(CERODOS)));
					pb.escribirDesarrollo(new StringBuilder("MINOPAGO = ").append(minopagoa).append(" + 2% * (").append(retrib).append(" – ").append(percibido).append(") = ").append(pb.getValor("minopago")).toString());
				} else {
					pb.setValor("minopago", aux.multiply(CERODOS));
					pb.escribirDesarrollo(new StringBuilder("MINOPAGO = 2% * (").append(retrib).append(" – ").append(percibido).append(") = ").append(pb.getValor("minopago")).toString());					
				}												
			}
			else if (causa[10] && minorado && !presviv) { //B			
				// Case B lowers the earlier minoration by 2 percent of the remaining retribution;
				// with the figures above and minopagoa 500.00 it gives 100.0000, and a negative
				// result is reported by validarPostCalculos as R9085.
				BigDecimal aux = retrib.subtract(percibido).multiply(CERODOS);
				pb.setValor("minopago", minopagoa.subtract(aux));
				pb.escribirDesarrollo(new StringBuilder("MINOPAGO = ").append(minopagoa).append(" - 2% * (").append(retrib).append(" – ").append(percibido).append(") = ").append(pb.getValor("minopago")).toString());
			}
			else if(causa[11] && presviv && retrib.compareTo(LIMITE_33007_CON_20) < 0) { //C				
				// Case C ignores minopagoa and takes 2 percent of the remaining retribution.
				aux1 = retrib.subtract(percibido);				
				pb.setValor("minopago", aux1.multiply(CERODOS));
				pb.escribirDesarrollo(new StringBuilder("MINOPAGO = 2% * (").append(retrib).append(" – ").append(percibido).append(") = ").append(pb.getValor("minopago")).toString());
			}
			else { //D
				// Any other combination, including cause 9 without presviv, gives zero.
				pb.setValor("minopago", BigDecimal.ZERO.setScale(2, BigDecimal.ROUND_HALF_UP));
				pb.escribirDesarrollo("MINOPAGO = 0,00");
			}
		}
		else {
			// With some cause from 1 to 8 selected, minopagoa is moved by 2 percent of the change
			// between retriba and retrib only when minorado and presviv hold and retrib is below
			// 33007.20.
			if (minorado && presviv && retrib.compareTo(LIMITE_33007_CON_20) < 0) { //Caso diferente del anterior
									
				// Example: minopagoa 400.00 and retriba 28000.00; retrib 30000.00 gives case E,
				// 400 + 40 = 440.0000, retrib 26000.00 gives case F, 400 − 40 = 360.0000, and
				// equal values keep 400.00.
				BigDecimal aux = retrib.subtract(retriba).abs();
				if (retrib.compareTo(retriba) > 0) { //E
					pb.setValor("minopago", minopagoa.add(aux.multiply(CERODOS))); 
					pb.escribirDesarrollo(new StringBuilder("MINOPAGO = ").append(minopagoa).append(" + 2% * (").append(retrib).append(" – ").append(retriba).append(") = ").append(pb.getValor("minopago")).toString());					
				}
				else if (retrib.compareTo(retriba) < 0) { //F					
					pb.setValor("minopago", minopagoa.subtract(aux.multiply(CERODOS))); 
					pb.escribirDesarrollo(new StringBuilder("MINOPAGO = ").append(minopagoa).append(" - 2% * (").append(retriba).append(" – ").append(retrib).append(") = ").append(pb.getValor("minopago")).toString());										
				}
				else { //G
					pb.setValor("minopago", minopagoa);
					pb.escribirDesarrollo(new StringBuilder("MINOPAGO = ").append(minopagoa).toString());
				}				
			} 
			else if (minorado && !presviv) { //G
				pb.setValor("minopago", minopagoa);
				pb.escribirDesarrollo(new StringBuilder("MINOPAGO = ").append(minopagoa).toString());
			}
			else { //D
				pb.setValor("minopago", BigDecimal.ZERO);
				pb.escribirDesarrollo("MINOPAGO = 0  ");				
			}			
		}
				 
		// With presviv, a minopago above PerceptorBeanTipos.PORCENTAJE2 is replaced by that
		// constant.
		if (presviv && pb.getValorAsBigDecimal("minopago").compareTo(PerceptorBeanTipos.PORCENTAJE2) > 0) {
			pb.setValor("minopago", PerceptorBeanTipos.PORCENTAJE2);
			pb.escribirDesarrollo(new StringBuilder("MINOPAGO = 2,00%*33.007,20 = ").append(pb.getValor("minopago")).toString());
		}
		// Truncated, not rounded, to cents before the next cap, so fractions from the 2 percent
		// products never round up.
		pb.setValor("minopago", pb.getValorAsBigDecimal("minopago").setScale(2, BigDecimal.ROUND_DOWN));
		// A further cap that applies with or without presviv: 0.02 × 33007.20 = 660.1440, rounded
		// to 660.14, the same figure step 17 of validar uses. Negative values pass both caps
		// untouched.
		BigDecimal aux = CERODOS.multiply(LIMITE_33007_CON_20).setScale(2, BigDecimal.ROUND_HALF_UP);
		if(pb.getValorAsBigDecimal("minopago").compareTo(aux) > 0) {			
			pb.setValor("minopago", aux);	
		}
				
		aux = null;
		
		// tiporeg is the part of importereg still owed, after taking off what was already withheld
		// and the minoration, over the retribution still to be paid; validar's R9061 keeps this
		// divisor above zero.
		BigDecimal dividendo = pb.getValorAsBigDecimal("importereg").subtract(pb.getValorAsBigDecimal("retenido")).subtract(pb.getValorAsBigDecimal("minopago"));
		BigDecimal divisor = retrib.subtract(percibido);				
		// Example: importereg 3000.00, retenido 1000.00, minopago 0, retrib 30000.00 and percibido
		// 10000.00 give 2000 / 20000 = 0.1, moved two places to 10.00 percent.
		BigDecimal resul = dividendo.divide(divisor, 10, BigDecimal.ROUND_HALF_UP);
		pb.setValor("tiporeg", resul.movePointRight(2));
		pb.escribirDesarrollo(new StringBuilder("TIPOREG = [( ").append(pb.getValorAsBigDecimal("importereg")).append(" - ").append(pb.getValorAsBigDecimal("retenido")).append(" - ").append(pb.getValorAsBigDecimal("minopago")).append(") / (").append(retrib).append(" - ").append(percibido).append(")] * 100 = ").append(pb.getValor("tiporeg")).toString());
		 
		//Libera los valores
		dividendo = null;
		divisor = null;
		resul =  null;
		
		// A negative rate, where more was already withheld than is owed, becomes zero before
		// truncation to two decimals.
		if(pb.getValorAsBigDecimal("tiporeg").compareTo(BigDecimal.ZERO) < 0){
			pb.setValor("tiporeg", BigDecimal.ZERO.setScale(2, BigDecimal.ROUND_HALF_UP));
			pb.escribirDesarrollo("TIPOREG = 0,00");			
		}
		//Truncar el TIPOREG
		pb.setValor("tiporeg", pb.getValorAsBigDecimal("tiporeg").setScale(2, BigDecimal.ROUND_DOWN));
		pb.escribirDesarrollo(new StringBuilder("TIPOREG = ").append(pb.getValor("tiporeg")).toString());
				
		int situper = (Integer) pb.getValor("situper");
		int contrato = (Integer)pb.getValor("contrato");
			
		// Only one adjustment applies because the tests form an else-if chain, so a rate lowered
		// to a maximum is not raised to a contract minimum. With rencemea the
		// TIPO_MAXIMO_CEUTA_N2021_RD cap is tried first, and a rate not above it falls through to
		// the general maximum and then the contract minimums.
		if (ceumeli) {
			
			if (rencemea && pb.getValorAsBigDecimal("tiporeg").compareTo(PerceptorBeanTipos.TIPO_MAXIMO_CEUTA_N2021_RD) > 0) {					
				pb.setValor("tiporeg", PerceptorBeanTipos.TIPO_MAXIMO_CEUTA_N2021_RD);
				pb.escribirDesarrollo("TIPOREG = 19,00");
			}
		
			else if (pb.getValorAsBigDecimal("tiporeg").compareTo(PerceptorBeanTipos.TIPO_MAXIMO_N2021_RD) > 0) {					
				pb.setValor("tiporeg", PerceptorBeanTipos.TIPO_MAXIMO_N2021_RD);
				pb.escribirDesarrollo("TIPOREG = 47,00 ");					
			} 
						
			else if (situper == 1 && contrato == 3) {					
				// max only raises the rate to the minimum for contract 3 or 2 under situper 1; a
				// rate already higher is kept.
				pb.setValor("tiporeg", pb.getValorAsBigDecimal("tiporeg").max(PerceptorBeanTipos.TIPO_MINIMO_RELACIONESPECIAL_CEUTA));
				pb.escribirDesarrollo("TIPOREG = 6,00"); 				
			}
			else if (situper == 1 && contrato == 2) {					
				pb.setValor("tiporeg", pb.getValorAsBigDecimal("tiporeg").max(PerceptorBeanTipos.TIPO_MINIMO_PEONADAS_CEUTA));
				pb.escribirDesarrollo("TIPOREG = 0,80");						
			}
		}
		else {
			if (pb.getValorAsBigDecimal("tiporeg").compareTo(PerceptorBeanTipos.TIPO_MAXIMO_N2021_RD) > 0) {					
				pb.setValor("tiporeg", PerceptorBeanTipos.TIPO_MAXIMO_N2021_RD);
				pb.escribirDesarrollo("TIPOREG = 47,00");					
			} 
			else if (situper == 1 && contrato == 3) {
				pb.setValor("tiporeg", pb.getValorAsBigDecimal("tiporeg").max(PerceptorBeanTipos.TIPO_MINIMO_REL_ESPECIALES));
				pb.escribirDesarrollo("TIPOREG = 15,00");				
			}
			else if (situper == 1 && contrato == 2) {					
				pb.setValor("tiporeg", pb.getValorAsBigDecimal("tiporeg").max(PerceptorBeanTipos.TIPO_MINIMO_PEONADAS));
				pb.escribirDesarrollo("TIPOREG = 2,00");					
			}	
		}	
		
		// Example: (30000.00 − 10000.00) × 10.00 / 100 + 1000.00 = 3000.00, rounded half-up to
		// cents.
		pb.setValor("importe", retrib.subtract(percibido).multiply(pb.getValorAsBigDecimal("tiporeg")).movePointLeft(2).add(pb.getValorAsBigDecimal("retenido")).setScale(2, BigDecimal.ROUND_HALF_UP));
		pb.escribirDesarrollo(new StringBuilder("IMPORTE = REDONDEAR ({[(").append(retrib).append(" – ").append(percibido).append(") * ").append(pb.getValorAsBigDecimal("tiporeg")).append("] / 100 + ").append(pb.getValorAsBigDecimal("retenido")).append(") = ").append(pb.getValor("importe")).toString());
					
		// The comparison with pre-regularization figures applies only when every selected cause is
		// among 1 to 4 (case M otherwise); revisar records that the rate was changed here and
		// needs the minimums and a new importe.
		if (!causa[5] && !causa[6] && !causa[7] && !causa[8] && !causa[9] && !causa[10] && !causa[11]) {			
			
			boolean revisar = false;	
			//4.08.03-4.08.04
			BigDecimal diferencia = pb.getValorAsBigDecimal(ERR_BASEA).subtract(pb.getValorAsBigDecimal(ERR_MINPERFAA)).compareTo(BigDecimal.ZERO) > 0 ? pb.getValorAsBigDecimal(ERR_BASEA).subtract(pb.getValorAsBigDecimal(ERR_MINPERFAA)) : BigDecimal.ZERO;  			
			pb.escribirDesarrollo(new StringBuilder("DIFERENCIA = ").append(pb.getValorAsBigDecimal(ERR_BASEA)).append(" – ").append(pb.getValorAsBigDecimal(ERR_MINPERFAA)).append(" = ").append(diferencia).toString());
			
			BigDecimal increimporte = BigDecimal.ZERO;
			//COMPROBACION TIPO AUXILIAR COMPLEMENTARIO
			BigDecimal increbasemin = BigDecimal.ZERO;
			//H
			if (diferencia.compareTo(pb.getValorAsBigDecimal("base").subtract(pb.getValorAsBigDecimal("minperfa"))) >= 0 && 
					pb.getValorAsBigDecimal("tiporeg").compareTo(pb.getValorAsBigDecimal(ERR_TIPOA)) > 0 	) {				
				// Case H: when the current base minus minimum is no larger than the earlier one,
				// the rate may not rise above tipoa; for example diferencia 20500.00 against
				// 20000.00 with tiporeg 11.00 and tipoa 10.00 sets tiporeg to 10.00.
				pb.setValor("tiporeg",  pb.getValorAsBigDecimal(ERR_TIPOA));
				pb.escribirDesarrollo(new StringBuilder("TIPOREG = ").append(pb.getValorAsBigDecimal(ERR_TIPOA)).toString());								
				revisar = true;				
			} 
			//I
			else if (diferencia.compareTo(pb.getValorAsBigDecimal("base").subtract(pb.getValorAsBigDecimal("minperfa"))) < 0 && 
					pb.getValorAsBigDecimal("importea").compareTo(pb.getValorAsBigDecimal("importe")) < 0) { 
													
				// Case I: base minus minimum grew and importe exceeds importea. increimporte is
				// the rise in the amount and increbasemin the rise in base minus minimum; case J
				// keeps the amount's rise from exceeding increbasemin.
				increimporte = pb.getValorAsBigDecimal("importe").subtract(pb.getValorAsBigDecimal("importea"));				
				pb.escribirDesarrollo(new StringBuilder("INCREIMPORTE = ").append(pb.getValorAsBigDecimal("importe")).append(" - ").append(pb.getValorAsBigDecimal("importea")).toString());

				increbasemin = pb.getValorAsBigDecimal("base").subtract(pb.getValorAsBigDecimal("minperfa")).subtract(diferencia);
				pb.escribirDesarrollo(new StringBuilder("INCREBASEMIN = ").append(pb.getValorAsBigDecimal("base")).append(" - ").append(pb.getValorAsBigDecimal("minperfa")).append(" - ").append(diferencia).append(" = ").append(increbasemin).toString());
							
				// Example: base minus minperfa 20000.00 and diferencia 19900.00 give increbasemin
				// 100.00; importe 3000.00 and importea 2800.00 give increimporte 200.00, so
				// importe becomes 2900.00 and, with retenido 1000.00 over 20000.00 still to pay,
				// tiporeg becomes 9.50.
				if (increimporte.compareTo(increbasemin) > 0) {	//J					
					revisar = true;
					pb.setValor("importe",  pb.getValorAsBigDecimal("importea").add(increbasemin));
					pb.escribirDesarrollo(new StringBuilder("IMPORTE = ").append(pb.getValorAsBigDecimal("importea")).append(" + ").append(increbasemin).append(" = ").append(pb.getValor("importe")).toString());
					
					// The rate is derived back from the capped amount with the same divisor as
					// before, so it matches the new importe.
					pb.setValor("tiporeg",  pb.getValorAsBigDecimal("importe").subtract(pb.getValorAsBigDecimal("retenido")).divide(retrib.subtract(percibido), 10, BigDecimal.ROUND_HALF_UP).movePointRight(2));
					pb.escribirDesarrollo(new StringBuilder("TIPOREG = [( ").append(pb.getValorAsBigDecimal("importe")).append(" - ").append(pb.getValorAsBigDecimal("retenido")).append(") / (").append(retrib).append(" - ").append(percibido).append(")] * 100  = ").append(pb.getValor("tiporeg")).toString());
					
					if (pb.getValorAsBigDecimal("tiporeg").compareTo(BigDecimal.ZERO) < 0) {
						pb.setValor("tiporeg", BigDecimal.ZERO);
						pb.escribirDesarrollo("TIPOREG = 0");
					} else {
						pb.setValor("tiporeg",  pb.getValorAsBigDecimal("tiporeg").setScale(2, BigDecimal.ROUND_DOWN));
						pb.escribirDesarrollo(new StringBuilder("TIPOREG = ").append(pb.getValor("tiporeg")).toString());

						// After truncating the rate, importe is rebuilt from it and increimporte
						// refreshed. In the example, 20000 × 9.50 / 100 + 1000 = 2900.00, so
						// increimporte is 100.00 and the next block does not run.
						pb.setValor("importe", (retrib.subtract(percibido)).multiply( pb.getValorAsBigDecimal("tiporeg")).movePointLeft(2).add( pb.getValorAsBigDecimal("retenido")));
						pb.escribirDesarrollo(new StringBuilder("IMPORTE = [( ").append(retrib).append(" - ").append(percibido).append(") * ").append(pb.getValorAsBigDecimal("tiporeg")).append("] / 100  + ").append(pb.getValorAsBigDecimal("retenido")).append(" = ").append(pb.getValor("importe")).append(" = ").append(pb.getValor("importe")).toString());

						increimporte = pb.getValorAsBigDecimal("importe").subtract(pb.getValorAsBigDecimal("importea"));
						pb.escribirDesarrollo(new StringBuilder("INCREIMPORTE = ").append(pb.getValorAsBigDecimal("importe")).append(" - ").append(pb.getValorAsBigDecimal("importea")).append(" = ").append(increimporte).toString());
					}

					// Runs only if the rebuilt rise still exceeds increbasemin and the rate is
					// positive; it derives the rate once more from importea plus increbasemin, and
					// importe is then rebuilt from it in the revisar block.
					if (increimporte.compareTo(increbasemin) > 0 && pb.getValorAsBigDecimal("tiporeg").compareTo(BigDecimal.ZERO) > 0) {

						pb.setValor("tiporeg",  pb.getValorAsBigDecimal("importea").add(increbasemin).subtract(pb.getValorAsBigDecimal("retenido")).divide((retrib.subtract(percibido)), 10, BigDecimal.ROUND_HALF_UP).movePointRight(2));
						pb.escribirDesarrollo(new StringBuilder("TIPOREG = [( ").append(pb.getValorAsBigDecimal("importea")).append(" + ").append(increbasemin).append(" - ").append(pb.getValorAsBigDecimal("retenido")).append(") / (").append(pb.getValorAsBigDecimal(ERR_RETRIB)).append(" - ").append(percibido).append(")] * 100 = ").append(pb.getValor("tiporeg")).toString());

						pb.setValor("tiporeg",  pb.getValorAsBigDecimal("tiporeg").setScale(2, BigDecimal.ROUND_DOWN));
						pb.escribirDesarrollo(new StringBuilder("TIPOREG = TRUNCAR (TIPOREG) = ").append(pb.getValor("tiporeg")).toString());						
					}
				}
			}		
				
			
			increimporte = null;				
			increbasemin = null;
			diferencia = null;
			
			// Only contract minimums are applied here; importe is then rebuilt from the final
			// tiporeg.
			if (revisar) {						
				if (ceumeli) {
					//K 				 
					if (situper == 1 && contrato == 3 && pb.getValorAsBigDecimal("tiporeg").compareTo(PerceptorBeanTipos.TIPO_MINIMO_RELACIONESPECIAL_CEUTA) < 0) {					
						pb.setValor("tiporeg", PerceptorBeanTipos.TIPO_MINIMO_RELACIONESPECIAL_CEUTA);
						pb.escribirDesarrollo("TIPOREG = 6,00");
					}					
					//L
					else if (situper == 1 && contrato == 2 && pb.getValorAsBigDecimal("tiporeg").compareTo(PerceptorBeanTipos.TIPO_MINIMO_PEONADAS_CEUTA) < 0) {
						pb.setValor("tiporeg", PerceptorBeanTipos.TIPO_MINIMO_PEONADAS_CEUTA);
						pb.escribirDesarrollo("TIPOREG = 0,80");
					}
				}
				else {
					//Si es una relación laboral especial
					if (situper == 1 && contrato == 3 && pb.getValorAsBigDecimal("tiporeg").compareTo(PerceptorBeanTipos.TIPO_MINIMO_REL_ESPECIALES) < 0) {					
						pb.setValor("tiporeg", PerceptorBeanTipos.TIPO_MINIMO_REL_ESPECIALES);
						pb.escribirDesarrollo("TIPOREG = 15");					
					}
					else if (situper == 1 && contrato == 2 && pb.getValorAsBigDecimal("tiporeg").compareTo(PerceptorBeanTipos.TIPO_MINIMO_PEONADAS) < 0) {
						pb.setValor("tiporeg", PerceptorBeanTipos.TIPO_MINIMO_PEONADAS);
						pb.escribirDesarrollo("TIPOREG = 2");									
					}
				}				
									
				pb.setValor("importe", (retrib.subtract(percibido)).multiply( pb.getValorAsBigDecimal("tiporeg")).movePointLeft(2).add( pb.getValorAsBigDecimal("retenido")));
				pb.escribirDesarrollo(new StringBuilder("IMPORTE = {[ ( ").append(pb.getValorAsBigDecimal(ERR_RETRIB)).append(" - ").append(pb.getValorAsBigDecimal(ERR_PERCIBIDO)).append(") * ").append(pb.getValorAsBigDecimal("tiporeg")).append("] / 100 } + ").append(pb.getValorAsBigDecimal("retenido")).append(" = ").append(pb.getValor("importe")).toString());
			}
			
			// Rounds half-up to cents; the recomputations above leave importe unrounded, while the
			// case M path was already rounded earlier.
			pb.setValor("importe", pb.getValorAsBigDecimal("importe").setScale(2, BigDecimal.ROUND_HALF_UP));			
		} //Caso M					
	}

	

	/**
	 * Annual amount: retrib times tipo percent, rounded half-up to cents; for example 25000.00 at
	 * 12.00 gives 3000.00. regularizacion may later replace it.
	 */
	private void importeAnualRetencionesIngresosACuenta(PerceptorBean pb) {
		pb.setValor("importe", pb.getValorAsBigDecimal(ERR_RETRIB).multiply(pb.getValorAsBigDecimal("tipo")).movePointLeft(2).setScale(2, BigDecimal.ROUND_HALF_UP));
		pb.escribirDesarrollo(new StringBuilder("IMPORTE = REDONDEAR1(( ").append(pb.getValorAsBigDecimal(ERR_RETRIB)).append(" * ").append(pb.getValorAsBigDecimal("tipo")).append(") / 100 = ").append(pb.getValor("importe")).toString());		
	}

	/**
	 * Derives tipo from diferenciapositiva and then raises it to the contract minimum where one
	 * applies; there is no maximum here.
	 */
	private void tipoDeRetencionAplicable(PerceptorBean pb) {
						
		// Example: diferenciapositiva 3000.00 and retrib 25000.00 give 0.12, moved to 12.00 and
		// truncated to two decimals; validar's R9025 keeps retrib from being zero.
		pb.setValor("tipo", pb.getValorAsBigDecimal("diferenciapositiva").divide(pb.getValorAsBigDecimal(ERR_RETRIB), 10, BigDecimal.ROUND_HALF_UP).movePointRight(2).setScale(2, BigDecimal.ROUND_DOWN));
		pb.escribirDesarrollo(new StringBuilder("TIPO = TRUNCAR(( ").append(pb.getValorAsBigDecimal("diferenciapositiva")).append(" / ").append(pb.getValorAsBigDecimal(ERR_RETRIB)).append(") * 100) = ").append(pb.getValor("tipo")).toString());
		
		int situper = (Integer) pb.getValor("situper");
		int contrato = (Integer)pb.getValor("contrato");
						
		// The minimums depend on ceumeli set by tipoPrevioRetencion and apply only to situper 1
		// with contrato 3 or 2.
		if ((Boolean) pb.getValor("ceumeli")) {
			if (situper == 1 && contrato == 3) {					
				pb.setValor("tipo", pb.getValorAsBigDecimal("tipo").max(PerceptorBeanTipos.TIPO_MINIMO_RELACIONESPECIAL_CEUTA));
				pb.escribirDesarrollo("TIPO = 6,00"); 				
			}
			else if (situper == 1 && contrato == 2) {					
				pb.setValor("tipo", pb.getValorAsBigDecimal("tipo").max(PerceptorBeanTipos.TIPO_MINIMO_PEONADAS_CEUTA));						
				pb.escribirDesarrollo("TIPO = 0,80");						
			}
		}
		else {
			if (situper == 1 && contrato == 3) {
				pb.setValor("tipo", pb.getValorAsBigDecimal("tipo").max(PerceptorBeanTipos.TIPO_MINIMO_REL_ESPECIALES));
				pb.escribirDesarrollo("TIPO = 15,00");							
			}
			else if (situper == 1 && contrato == 2) {
				pb.setValor("tipo", pb.getValorAsBigDecimal("tipo").max(PerceptorBeanTipos.TIPO_MINIMO_PEONADAS));
				pb.escribirDesarrollo("TIPO = 2,00");							
			}
		}
	}

	/**
	 * minopago is 2 percent of retrib only when retrib is strictly below 33007.20 and presviv is
	 * set; it is truncated to cents and subtracted from the quota, or from 40 percent of it when
	 * ceumeli, to give diferenciapositiva, floored at zero.
	 */
	private void aplicacionReduccionPagoPrestamos(PerceptorBean pb) {
				
		if (pb.getValorAsBigDecimal(ERR_RETRIB).compareTo(LIMITE_33007_CON_20) < 0 && (Boolean)pb.getValor(ERR_PRESVIV)) {				
			// Example: retrib 20000.55 gives 400.0110, truncated to 400.01.
			pb.setValor("minopago", pb.getValorAsBigDecimal(ERR_RETRIB).multiply(CERODOS));
			pb.escribirDesarrollo(new StringBuilder("MINOPAGO = 2,00% * ").append(pb.getValorAsBigDecimal(ERR_RETRIB)).append(" = ").append(pb.getValor("minopago")).toString());					
		}
		else {
			pb.setValor("minopago", BigDecimal.ZERO.setScale(2, BigDecimal.ROUND_HALF_UP));
			pb.escribirDesarrollo("MINOPAGO = 0,00");
		}
		//TRUNCAR MINOPAGO			
		pb.setValor("minopago", pb.getValorAsBigDecimal("minopago").setScale(2, BigDecimal.ROUND_DOWN));
		pb.escribirDesarrollo(new StringBuilder("MINOPAGO = TRUNCAR (MINOPAGO) = ").append(pb.getValor("minopago")).toString());
	
		if ((Boolean) pb.getValor("ceumeli")) {								
			pb.setValor("diferenciapositiva", pb.getValorAsBigDecimal("cuota").multiply(BD040).subtract(pb.getValorAsBigDecimal("minopago")));
			pb.escribirDesarrollo(new StringBuilder("DIFERENCIA POSITIVA = (").append(pb.getValorAsBigDecimal("cuota")).append(" * 0.40) - ").append(pb.getValorAsBigDecimal("minopago")).append(" = ").append(pb.getValor("diferenciapositiva")).toString());					
		}
		else {
			pb.setValor("diferenciapositiva", pb.getValorAsBigDecimal("cuota").subtract(pb.getValorAsBigDecimal("minopago")));
			pb.escribirDesarrollo(new StringBuilder("DIFERENCIA POSITIVA = ").append(pb.getValorAsBigDecimal("cuota")).append(" - ").append(pb.getValorAsBigDecimal("minopago")).append(" = ").append(pb.getValor("diferenciapositiva")).toString());				
		}
		
		// A negative difference, where the minoration exceeds the quota, becomes zero so tipo is
		// never negative.
		if (pb.getValorAsBigDecimal("diferenciapositiva").compareTo(BigDecimal.ZERO) < 0) {
			pb.setValor("diferenciapositiva", BigDecimal.ZERO.setScale(2, BigDecimal.ROUND_HALF_UP));
			pb.escribirDesarrollo("DIFERENCIAPOSITIVA = 0,00 ");						
		}			
	}

	/**
	 * ceumeli needs both resiceme and renceme; it is stored here and read by every later step that
	 * treats that case differently. cuotacm is half the quota only in that case.
	 */
	private void tipoPrevioRetencion(PerceptorBean pb) {
		pb.setValor("ceumeli", ((Boolean)pb.getValor("resiceme") && (Boolean)pb.getValor("renceme")));
		if ((Boolean) pb.getValor("ceumeli")) {
			// divide without a scale is exact; halving a finite decimal always terminates, so no
			// ArithmeticException arises.
			pb.setValor("cuotacm", pb.getValorAsBigDecimal("cuota").divide(BD2));
		}
		else {
			pb.setValor("cuotacm", BigDecimal.ZERO.setScale(2, BigDecimal.ROUND_HALF_UP));			
		}		
	}

	/**
	 * Decides exemption first; an exempt earner gets cuota and tipo of zero, otherwise the quota
	 * comes from the scale. tipo is recomputed by tipoDeRetencionAplicable in either case.
	 */
	private void cuotaDeRetencion(PerceptorBean pb) {
		rendimientosExentosDeRetencion(pb);

		if ((Boolean)pb.getValor("exentos")) {
			pb.setValor("cuota", BigDecimal.ZERO.setScale(2, BigDecimal.ROUND_HALF_UP));
			pb.setValor("tipo", BigDecimal.ZERO.setScale(2, BigDecimal.ROUND_HALF_UP));
			pb.escribirDesarrollo("CUOTA = 0,00 ");
			pb.escribirDesarrollo("TIPO = 0,00");
		}
		else {			
			rendimientosSujetosARetencion(pb);
		}
	}

	/**
	 * cuota1 applies the scale to the base, split in two when anualidades apply; cuota2 applies it
	 * to the personal and family minimum; cuota is their positive difference, capped for retrib up
	 * to 22000.00 by 43 percent of the excess over the exemption threshold.
	 */
	private void rendimientosSujetosARetencion(PerceptorBean pb) {
		/*
		 * CUOTA_1
		 * */
		BigDecimal base1 = BigDecimal.ZERO;
		BigDecimal base2 = BigDecimal.ZERO;
		BigDecimal cuota1_1 = BigDecimal.ZERO;
		BigDecimal cuota1_2 = BigDecimal.ZERO;
		BigDecimal limite = BigDecimal.ZERO;
	
		// When anualidades are positive and smaller than base, the two parts go through the scale
		// separately, each starting at the bottom band. Example: base 30000.00 and anualidades
		// 5000.00 give escala(25000) 5665.50 plus escala(5000) 950.00 = 6615.50, against 7165.50
		// for escala(30000).
		if (pb.getValorAsBigDecimal("anualidades").compareTo(BigDecimal.ZERO) > 0 && pb.getValorAsBigDecimal("base").subtract(pb.getValorAsBigDecimal("anualidades")).compareTo(BigDecimal.ZERO) > 0) {
			base1 = pb.getValorAsBigDecimal("base").subtract(pb.getValorAsBigDecimal("anualidades"));
			base2 = pb.getValorAsBigDecimal("anualidades");
			
			cuota1_1 = escala(base1, pb);
			cuota1_2 = escala(base2, pb);
			
			pb.setValor("cuota1", cuota1_1.add(cuota1_2));
			pb.escribirDesarrollo(new StringBuilder("CUOTA1 = ").append(cuota1_1).append(" + ").append(cuota1_2).append(" = ").append(pb.getValor("cuota1")).toString());			
		}
		else {
			pb.setValor("cuota1", escala(pb.getValorAsBigDecimal("base"), pb));
			pb.escribirDesarrollo(new StringBuilder("CUOTA1 = ESCALA (").append(pb.getValorAsBigDecimal("base")).append(") = ").append(pb.getValor("cuota1")).toString());			
		}

		/*
		 * CUOTA_2
		 */
		if (pb.getValorAsBigDecimal("anualidades").compareTo(BigDecimal.ZERO) > 0 && pb.getValorAsBigDecimal("base").subtract(pb.getValorAsBigDecimal("anualidades")).compareTo(BigDecimal.ZERO) > 0) {
			// The same condition as above adds 1980.00 to minperfa before the scale when the base
			// was split.
			pb.setValor("cuota2", escala(pb.getValorAsBigDecimal("minperfa").add(BD1980), pb));
			pb.escribirDesarrollo(new StringBuilder("CUOTA 2 = ESCALA (").append(pb.getValorAsBigDecimal("minperfa")).append(" + 1980) = ").append(pb.getValor("cuota2")).toString());			
		}
		else {
			pb.setValor("cuota2", escala(pb.getValorAsBigDecimal("minperfa"), pb));
			pb.escribirDesarrollo(new StringBuilder("CUOTA2 = ESCALA (").append(pb.getValorAsBigDecimal("minperfa")).append(") = ").append(pb.getValor("cuota2")).toString());			
		}

		/*
		 * CUOTA
		 */

		if (pb.getValorAsBigDecimal("cuota1").compareTo(pb.getValorAsBigDecimal("cuota2")) > 0) {
			// Example without split: cuota1 7165.50 and minperfa 5550.00 give cuota2 1054.50 and
			// cuota 6111.00; a cuota2 not below cuota1 gives zero.
			pb.setValor("cuota", pb.getValorAsBigDecimal("cuota1").subtract(pb.getValorAsBigDecimal("cuota2")));
			pb.escribirDesarrollo(new StringBuilder("CUOTA = ").append(pb.getValorAsBigDecimal("cuota1")).append(" - ").append(pb.getValorAsBigDecimal("cuota2")).append(" = ").append(pb.getValor("cuota")).toString());
		}
		else {
			pb.setValor("cuota", BigDecimal.ZERO.setScale(2, BigDecimal.ROUND_HALF_UP));
			pb.escribirDesarrollo("CUOTA = 0,00");
		}

		BigDecimal retrib = pb.getValorAsBigDecimal(ERR_RETRIB);
		// The limit applies only up to 22000.00. Because this method runs only when exentos is
		// false, retrib is above the matching threshold, so limite is positive whenever a branch
		// sets it; situfam 1 without descendants sets none and leaves limite at zero, which skips
		// the cap.
		if (retrib.compareTo(LIMITE_22000) <= 0) {

			Integer situfam = (Integer) pb.getValor(ERR_SITUFAM);
			Integer numdes = (Integer) pb.getValor("numdes");
			BigDecimal pension = pb.getValorAsBigDecimal("pension");
			BigDecimal desem = pb.getValorAsBigDecimal("desem");

			if (situfam.intValue() == 1) {
				if (numdes.intValue() == 1) {
					limite = retrib.subtract(BD15947.add(pension).add(desem)).multiply(LIMITE);
					pb.escribirDesarrollo(new StringBuilder("LIMITE = [").append(retrib).append(" - (15.947,00 + ").append(pb.getValorAsBigDecimal("pension")).append(" + ").append(pb.getValorAsBigDecimal("desem")).append(")] * 0,43 = ").append(limite).toString());
				}
				else if (numdes.intValue() > 1) {
					limite = retrib.subtract(BD17100.add(pension).add(desem)).multiply(LIMITE);
					pb.escribirDesarrollo(new StringBuilder("LIMITE = [").append(retrib).append(" - (17.100,00 + ").append(pb.getValorAsBigDecimal("pension")).append(" + ").append(pb.getValorAsBigDecimal("desem")).append(")] * 0,43 = ").append(limite).toString());
				}
			}
			else if (situfam.intValue() == 2) {
				if (numdes.intValue() == 0) {
					limite = retrib.subtract(BD15456.add(pension).add(desem)).multiply(LIMITE);
					pb.escribirDesarrollo(new StringBuilder("LIMITE = [").append(retrib).append(" - (15.456,00 + ").append(pb.getValorAsBigDecimal("pension")).append(" + ").append(pb.getValorAsBigDecimal("desem")).append(")] * 0,43 = ").append(limite).toString());
				}
				else if (numdes.intValue() == 1) {
					limite = retrib.subtract(BD16481.add(pension).add(desem)).multiply(LIMITE);
					pb.escribirDesarrollo(new StringBuilder("LIMITE = [").append(retrib).append(" - (16.481,00 + ").append(pb.getValorAsBigDecimal("pension")).append(" + ").append(pb.getValorAsBigDecimal("desem")).append(")] * 0,43 = ").append(limite).toString());
				}
				else if (numdes.intValue() > 1) {
					limite = retrib.subtract(BD17634.add(pension).add(desem)).multiply(LIMITE);
					pb.escribirDesarrollo(new StringBuilder("LIMITE = [").append(retrib).append(" - (17.634,00 + ").append(pb.getValorAsBigDecimal("pension")).append(" + ").append(pb.getValorAsBigDecimal("desem")).append(")] * 0,43 = ").append(limite).toString());
				}
			}
			else if (situfam.intValue() == 3) {
				if (numdes.intValue() == 0) {
					// Example: situfam 3, numdes 0, retrib 16000.00 and no pension or desem give
					// (16000 − 14000) × 0.43 = 860.00, and a cuota of 1200.00 is lowered to it.
					limite = retrib.subtract(BD14000.add(pension).add(desem)).multiply(LIMITE);
					pb.escribirDesarrollo(new StringBuilder("LIMITE = [").append(retrib).append(" - (14.000,00 + ").append(pb.getValorAsBigDecimal("pension")).append(" + ").append(pb.getValorAsBigDecimal("desem")).append(")] * 0,43 = ").append(limite).toString());
				}
				else if (numdes.intValue() == 1) {
					limite = retrib.subtract(BD14516.add(pension).add(desem)).multiply(LIMITE);
					pb.escribirDesarrollo(new StringBuilder("LIMITE = [").append(retrib).append(" - (14.516,00 + ").append(pb.getValorAsBigDecimal("pension")).append(" + ").append(pb.getValorAsBigDecimal("desem")).append(")] * 0,43 = ").append(limite).toString());
				}
				else if (numdes.intValue() > 1) {
					limite = retrib.subtract(BD15093.add(pension).add(desem)).multiply(LIMITE);
					pb.escribirDesarrollo(new StringBuilder("LIMITE = [").append(retrib).append(" - (15.093,00 + ").append(pb.getValorAsBigDecimal("pension")).append(" + ").append(pb.getValorAsBigDecimal("desem")).append(")] * 0,43 = ").append(limite).toString());
				}
			}
			
			// The quota is only ever lowered to limite, never raised.
			if (pb.getValorAsBigDecimal("cuota").compareTo(limite) > 0 && limite.compareTo(BigDecimal.ZERO) > 0) {
				pb.setValor("cuota", limite);
				pb.escribirDesarrollo(new StringBuilder("CUOTA = ").append(limite).toString());
			}			
		}
		
		base1 = null;
		base2 = null;
		cuota1_1 = null;
		cuota1_2 = null;				
		limite = null;		
	}

	/**
	 * Progressive scale: below 12450.00 the whole amount is taken at 0.19, and each further band
	 * adds its rate on the part above its lower bound to a fixed amount. Each fixed amount equals
	 * the previous band's result at that bound, for instance 12450 × 0.19 = 2365.50 and 2365.50 +
	 * 7750 × 0.24 = 4225.50, so the scale has no jumps. Each call also writes its formula to the
	 * trail.
	 */
	private BigDecimal escala(BigDecimal blt, PerceptorBean pb) {
		BigDecimal cuota;
		if (blt.compareTo(BD12450) < 0) {
			cuota = blt.multiply(BD019);
			pb.escribirDesarrollo(new StringBuilder("CUOTA = ").append(blt).append(" * 0.19 = ").append(cuota).toString());			
		}
		else if (blt.compareTo(BD20200) < 0) {
			// Example: blt 15000.00 gives 2365.50 + 2550 × 0.24 = 2977.50.
			cuota = BD236550.add(blt.subtract(BD12450).multiply(BD024));
			pb.escribirDesarrollo(new StringBuilder("CUOTA = 2365.50 + (").append(blt).append(" - 12450.00 * 0.24) = ").append(cuota).toString());			
		}
		else if (blt.compareTo(BD35200) < 0) {
			// Example: blt 25000.00 gives 4225.50 + 4800 × 0.30 = 5665.50.
			cuota = BD42255.add(blt.subtract(BD20200).multiply(BD030));
			pb.escribirDesarrollo(new StringBuilder("CUOTA = 4225.50 + (").append(blt).append(" - 20200.00 * 0.30) = ").append(cuota).toString());			
		}
		else if (blt.compareTo(BD60000) < 0) {
			cuota = BD872550.add(blt.subtract(BD35200).multiply(BD037));
			pb.escribirDesarrollo(new StringBuilder("CUOTA = 8725.50 + (").append(blt).append(" - 35200.00 * 0.37) = ").append(cuota).toString());			
		}
		else if (blt.compareTo(BD300000) < 0) {
			cuota = BD1790150.add(blt.subtract(BD60000).multiply(BD045));
			pb.escribirDesarrollo(new StringBuilder("CUOTA = 17901.50 + (").append(blt).append(" - 60000.00 * 0.45) = ").append(cuota).toString());			
		}
		else {
			cuota = BD12590150.add(blt.subtract(BD300000).multiply(BD047));
			pb.escribirDesarrollo(new StringBuilder("CUOTA = 125901.50 + (").append(blt).append(" - 300000.00 * 0.47) = ").append(cuota).toString());			
		}
		
		return cuota;
	}

	/**
	 * Resets exentos to false and sets it true only when retrib is at most the threshold matching
	 * situfam and numdes plus pension and desem. situfam 1 without descendants never matches.
	 */
	private void rendimientosExentosDeRetencion(PerceptorBean pb) {

		pb.setValor("exentos", false);

		BigDecimal pension = pb.getValorAsBigDecimal("pension");
		BigDecimal desem = pb.getValorAsBigDecimal("desem");
		BigDecimal retrib = pb.getValorAsBigDecimal(ERR_RETRIB);
		
		// BD17634 is the largest threshold, so an amount above it plus pension and desem cannot be
		// exempt under any branch.
		if (retrib.compareTo(BD17634.add(pension).add(desem)) <= 0) {
			Integer situfam = (Integer) pb.getValor(ERR_SITUFAM);
			Integer numdes = (Integer) pb.getValor("numdes");

			if (situfam.intValue() == 1) {
				if (numdes.intValue() == 1 && retrib.compareTo(BD15947.add(pension).add(desem)) <= 0) {
					pb.setValor("exentos", true);
					pb.escribirDesarrollo("EXENTOS = S");
				}
				else if (numdes.intValue() > 1 && retrib.compareTo(BD17100.add(pension).add(desem)) <= 0) {
					pb.setValor("exentos", true);
					pb.escribirDesarrollo("EXENTOS = S");
				}
			}
			else if (situfam.intValue() == 2) {
				if (numdes.intValue() == 0 && retrib.compareTo(BD15456.add(pension).add(desem)) <= 0) {
					pb.setValor("exentos", true);
					pb.escribirDesarrollo("EXENTOS = S");
				}
				else if (numdes.intValue() == 1 && retrib.compareTo(BD16481.add(pension).add(desem)) <= 0) {
					pb.setValor("exentos", true);
					pb.escribirDesarrollo("EXENTOS = S");
				}
				else if (numdes.intValue() > 1 && retrib.compareTo(BD17634.add(pension).add(desem)) <= 0) {
					pb.setValor("exentos", true);
					pb.escribirDesarrollo("EXENTOS = S");
				}
			}
			else if (situfam.intValue() == 3) {
				// Example: situfam 3, no descendants, retrib 13000.00 and no pension or desem is
				// at most 14000.00, so exentos becomes true.
				if (numdes.intValue() == 0 && retrib.compareTo(BD14000.add(pension).add(desem)) <= 0) {
					pb.setValor("exentos", true);
					pb.escribirDesarrollo("EXENTOS = S");
				}
				else if (numdes.intValue() == 1 && retrib.compareTo(BD14516.add(pension).add(desem)) <= 0) {
					pb.setValor("exentos", true);
					pb.escribirDesarrollo("EXENTOS = S");
				}
				else if (numdes.intValue() > 1 && retrib.compareTo(BD15093.add(pension).add(desem)) <= 0) {
					pb.setValor("exentos", true);
					pb.escribirDesarrollo("EXENTOS = S");
				}
			}
		}		
	}

	/**
	 * redu sums pension, hijos, desem and conyuge; base is rntredu minus redu, or zero when redu
	 * is not smaller.
	 */
	private void baseParaCalcularElTipoDeretencion(PerceptorBean pb) {
		
		pb.setValor("redu", pb.getValorAsBigDecimal("pension").add(pb.getValorAsBigDecimal("hijos")).add(pb.getValorAsBigDecimal("desem")).add(pb.getValorAsBigDecimal("conyuge")));
		pb.escribirDesarrollo(new StringBuilder("REDU = ").append(pb.getValorAsBigDecimal("pension")).append(" + ").append(pb.getValorAsBigDecimal("hijos")).append(" + ").append(pb.getValorAsBigDecimal("desem")).append(" + ").append(pb.getValorAsBigDecimal("conyuge")).append(" = ").append(pb.getValor("redu")).toString());
		
		if (pb.getValorAsBigDecimal("rntredu").compareTo(pb.getValorAsBigDecimal("redu")) > 0) {
			pb.setValor("base", pb.getValorAsBigDecimal("rntredu").subtract(pb.getValorAsBigDecimal("redu")));
			pb.escribirDesarrollo(new StringBuilder("BASE = ").append(pb.getValorAsBigDecimal("rntredu")).append(" - ").append(pb.getValorAsBigDecimal("redu")).append(" = ").append(pb.getValor("base")).toString());
		}
		else { 
			pb.setValor("base", BigDecimal.ZERO.setScale(2, BigDecimal.ROUND_HALF_UP));
			pb.escribirDesarrollo("BASE = 0,00");
		}		
	}

	/**
	 * The four parts are computed first because minperfa is their sum: mincon, mindes, minas and
	 * mindis.
	 */
	private void minimoPersonalYFamiliar(PerceptorBean pb) {
		minimoDelContribuyente(pb);
		minimoPorDescendientesMenor25AniosODiscapacitados(pb);
		minimoPorAscendientesMayor65AniosODiscapacitados(pb);
		minimoPorDiscapacidad(pb);

		pb.setValor("minperfa", pb.getValorAsBigDecimal("mincon").add(pb.getValorAsBigDecimal("mindes")).add(pb.getValorAsBigDecimal("minas")).add(pb.getValorAsBigDecimal("mindis")));
	}

	/**
	 * mindis adds the earner's own disability amounts to those of descendants and ascendants.
	 */
	private void minimoPorDiscapacidad(PerceptorBean pb) {
		minimoPorDiscapacidadDelContribuyente(pb);
		minimoPordiscapacidadDeDescendientesYAscendientes(pb);

		pb.setValor("mindis", pb.getValorAsBigDecimal("mindisc").add(pb.getValorAsBigDecimal("mdisdeas")));		
	}

	/**
	 * Descendant amounts use the sorted list by index and are multiplied by UNO or UNMEDIO;
	 * ascendant amounts are divided by convivencia. Disability grade 1 adds 3000.00, grade 2 adds
	 * 9000.00, and assistance adds 3000.00 for grade 2 or for grade 1 with reduced mobility.
	 */
	private void minimoPordiscapacidadDeDescendientesYAscendientes(PerceptorBean pb) {					
		
		List<DescendienteBean> descendientes = (List<DescendienteBean>) pb.getValor(ERR_DESCENDIENTES);
		// Only the size is taken from the input list; the entries themselves are read from the
		// sorted copy.
		int tamDesc = descendientes.size();
		//libera el obj
		descendientes = null;
		
		BigDecimal disDes = BigDecimal.ZERO;
		BigDecimal asisDesc = BigDecimal.ZERO;
		
		for (int i = 0; i < tamDesc; i++) {
			DescendienteBean d = (DescendienteBean) pb.getValor(DESCENDIENTES_ORDENADOS, i);			
			BigDecimal porEntero = d.isPorEntero() ? PerceptorBeanTipos.UNO : PerceptorBeanTipos.UNMEDIO;
			int disca = d.getDiscapacidad();

			if (disca == 1) {
				disDes = disDes.add(BD3000.multiply(porEntero));
			}
			else if (disca == 2) {
				disDes = disDes.add(BD9000.multiply(porEntero));
			}
			if (disca == 2 || (disca == 1 && d.isMovilidadReducida()))			
				asisDesc = asisDesc.add(BD3000.multiply(porEntero));			
			d = null;
			porEntero = null;
		}
		pb.setValor("disdes", disDes.setScale(2, BigDecimal.ROUND_HALF_UP));
		pb.setValor("asisdes", asisDesc.setScale(2, BigDecimal.ROUND_HALF_UP));
		disDes = null;
		asisDesc = null;
	
		List<AscendienteBean> ascendientes = (List<AscendienteBean>) pb.getValor("ascendientes");
		int tamAsc = ascendientes.size();
		BigDecimal disAsc = BigDecimal.ZERO;
		BigDecimal asisAsc = BigDecimal.ZERO;

		for (int i = 0; i < tamAsc; i++) {
			AscendienteBean a = ascendientes.get(i);
			BigDecimal convivencia = new BigDecimal(a.getConvivencia());
			int disca = a.getDiscapacidad();

			if (disca == 1) {
				disAsc = disAsc.add(BD3000.divide(convivencia, 10, BigDecimal.ROUND_HALF_UP));
			}
			else if (disca == 2) {
				// Example: an ascendant with grade 2 and convivencia 2 adds 9000 / 2 = 4500.00,
				// plus assistance of 1500.00 below.
				disAsc = disAsc.add(BD9000.divide(convivencia, 10, BigDecimal.ROUND_HALF_UP));
			}

			if (disca == 2 || (disca == 1 && a.isMovilidadReducida())) {				
				asisAsc = asisAsc.add(BD3000.divide(convivencia, 10, BigDecimal.ROUND_HALF_UP));				
			}
			a = null;
			convivencia = null;
		}
		//Liberando la memoria del obj
		ascendientes = null;
		
		pb.setValor("disas",  disAsc.setScale(2, BigDecimal.ROUND_HALF_UP));
		pb.setValor("asisas", asisAsc.setScale(2, BigDecimal.ROUND_HALF_UP));
		// mdisdeas is the sum of the four amounts, each already rounded to cents.
		pb.setValor("mdisdeas", pb.getValorAsBigDecimal("disdes").add(pb.getValorAsBigDecimal("disas")).add(pb.getValorAsBigDecimal("asisdes")).add(pb.getValorAsBigDecimal("asisas")));
		disAsc = null;
		asisAsc = null;
	}

	/**
	 * Grade 2 gives 9000.00 and grade 1 gives 3000.00; assistance adds 3000.00 for grade 2 or for
	 * grade 1 with movilper set. Any other value gives zero for both.
	 */
	private void minimoPorDiscapacidadDelContribuyente(PerceptorBean pb){
		Integer discaper = (Integer) pb.getValor("discaper");		

		if (discaper.intValue() == 2) {
			pb.setValor("disper", BD9000);
		} else if (discaper.intValue() == 1) {
			pb.setValor("disper", BD3000);
		} else {
			pb.setValor("disper", BigDecimal.ZERO.setScale(2, BigDecimal.ROUND_HALF_UP));
		}
		if (discaper.intValue() == 2 || (discaper.intValue() == 1 && (Boolean) pb.getValor("movilper"))) {
			pb.setValor("asisper", BD3000);
		} else {
			pb.setValor("asisper", BigDecimal.ZERO.setScale(2, BigDecimal.ROUND_HALF_UP));
		}

		pb.setValor("mindisc", pb.getValorAsBigDecimal("disper").add(pb.getValorAsBigDecimal("asisper")));
	}
	/**
	 * Every ascendant adds 1150.00 divided by convivencia, and one older than 74 adds 1400.00
	 * more; under-65 ascendants without disability are rejected earlier by validar's R9023. A null
	 * list is treated as empty.
	 */
	private void minimoPorAscendientesMayor65AniosODiscapacitados (PerceptorBean pb){
		BigDecimal as65 = BigDecimal.ZERO;
		BigDecimal as75 = BigDecimal.ZERO;

		List<AscendienteBean> ascendientes = (List<AscendienteBean>) pb.getValor("ascendientes");
		if (ascendientes == null)
			ascendientes = new ArrayList<AscendienteBean>();
		int nD = ascendientes.size();

		for (int i = 0; i < nD; i++) {
			AscendienteBean a = ascendientes.get(i);
			BigDecimal convivencia = new BigDecimal(a.getConvivencia());
			as65 = as65.add(BD1150.divide(convivencia, 10, BigDecimal.ROUND_HALF_UP));

			int anioAsc = a.getAnioNacimiento();
			int edadAsc = 2023 - anioAsc;
			if (edadAsc > 74) {
				// Example: born 1945 (78 in 2023) with convivencia 2 adds 575.00 and 700.00, so
				// minas is 1275.00.
				as75 = as75.add(BD1400.divide(convivencia, 10, BigDecimal.ROUND_HALF_UP));
			}
			a = null;
			convivencia = null;
		}
		//libera la memoria del obj java
		ascendientes = null;
		
		pb.setValor("as65", as65.setScale(2, BigDecimal.ROUND_HALF_UP));
		pb.setValor("as75", as75.setScale(2, BigDecimal.ROUND_HALF_UP));
		pb.setValor("minas", pb.getValorAsBigDecimal("as65").add(pb.getValorAsBigDecimal("as75")));
		as65 = null;
		as75 = null;
	}

	/**
	 * The general amount depends on position in the sorted list, not on age: index 0 adds 2400.00,
	 * index 1 adds 2700.00, index 2 adds 4000.00 and each later one 4500.00, each times UNO or
	 * UNMEDIO. A null list counts as empty.
	 */
	private void minimoPorDescendientesMenor25AniosODiscapacitados(PerceptorBean pb) {
		List<DescendienteBean> descendientes = (List<DescendienteBean>) pb.getValor(ERR_DESCENDIENTES);
		if (descendientes == null)
			descendientes = new ArrayList<DescendienteBean>();

		int tamDesc = descendientes.size();
		//libera la memoria del obj
		descendientes = null;		
		
		BigDecimal mindesg = BigDecimal.ZERO;
		BigDecimal mindes3 = BigDecimal.ZERO;

		for (int i = 0; i < tamDesc; i++) {
			DescendienteBean d = (DescendienteBean) pb.getValor(DESCENDIENTES_ORDENADOS, i);
			int anioDesc = d.getAnioNacimiento();
			BigDecimal porEntero = d.isPorEntero() ? PerceptorBeanTipos.UNO : PerceptorBeanTipos.UNMEDIO;
			switch (i) {
			case 0:
				mindesg = mindesg.add(BD2400.multiply(porEntero));
				break;
			case 1:
				mindesg = mindesg.add(BD2700.multiply(porEntero));
				break;
			case 2:
				mindesg = mindesg.add(BD4000.multiply(porEntero));
				break;
			default:
				mindesg = mindesg.add(BD4500.multiply(porEntero));
				break;
			}

			int anioAdop = d.getAnioAdopcion();
			// The extra 2800.00 applies to a descendant born after 2020, or adopted after 2020 in
			// a year not before birth; an anioAdop of 0 never qualifies through the adoption test.
			if (anioDesc > 2020 || (anioAdop >= anioDesc && anioAdop > 2020)) {
				mindes3 = mindes3.add(BD2800.multiply(porEntero));
			}
			d = null;
			porEntero = null;
		}
		pb.setValor("mindesg", mindesg.setScale(2, BigDecimal.ROUND_HALF_UP));
		pb.setValor("mindes3", mindes3.setScale(2, BigDecimal.ROUND_HALF_UP));
		mindesg = null;
		mindes3 = null;
		pb.setValor("mindes", pb.getValorAsBigDecimal("mindesg").add(pb.getValorAsBigDecimal("mindes3")));		
	}

	/**
	 * The earner's minimum is 5550.00, plus 1150.00 above age 64 and 1400.00 more above age 74,
	 * measured against 2023 and capped at 8100.00. Example: born 1950 is 73, giving 6700.00.
	 */
	private void minimoDelContribuyente(PerceptorBean pb) {
		pb.setValor("minper", BD5550);

		long edad = 2023 - ((Integer) pb.getValor(ERR_ANOPER)).intValue();
		if (edad > 64) {
			pb.setValor("per65", BD1150);
		} else {
			pb.setValor("per65", BigDecimal.ZERO.setScale(2, BigDecimal.ROUND_HALF_UP));
		}
		if (edad > 74) {
			pb.setValor("per75", BD1400);
		} else {
			pb.setValor("per75", BigDecimal.ZERO.setScale(2, BigDecimal.ROUND_HALF_UP));
		}

		pb.setValor("mincon", pb.getValorAsBigDecimal("minper").add(pb.getValorAsBigDecimal("per65")).add(pb.getValorAsBigDecimal("per75")));
		pb.escribirDesarrollo(new StringBuilder("MINCON = ").append(pb.getValorAsBigDecimal("minper")).append(" + ").append(pb.getValorAsBigDecimal("per65")).append(" + ").append(pb.getValorAsBigDecimal("per75")).append(" = ").append(pb.getValor("mincon")).toString());
		if (pb.getValorAsBigDecimal("mincon").compareTo(BD8100) > 0) {
			pb.setValor("mincon", BD8100);
		}		
	}

	/**
	 * situper 3 gets desem of 1200.00, otherwise zero; desem also raises the exemption and limit
	 * thresholds.
	 */
	private void reduccionPorSerDesempleado(PerceptorBean pb) {
		if (((Integer) pb.getValor("situper")).intValue() == 3) {
			pb.setValor("desem", BD1200);
		} else {
			pb.setValor("desem", BigDecimal.ZERO.setScale(2, BigDecimal.ROUND_HALF_UP));
		}
	}

	/**
	 * More than two descendants in numdes give hijos 600.00.
	 */
	private void reduccionMasDe2Descendientes(PerceptorBean pb) {
		if (((Integer) pb.getValor("numdes")).intValue() > 2) {
			pb.setValor("hijos", BD600);
		} else {
			pb.setValor("hijos", BigDecimal.ZERO.setScale(2, BigDecimal.ROUND_HALF_UP));
		}
	}

	/**
	 * situper 2 gets pension of 600.00, which, like desem, raises the exemption and limit
	 * thresholds.
	 */
	private void reduccionPensionistaDeLaSSOClasesPasivas(PerceptorBean pb) {
		if (((Integer) pb.getValor("situper")).intValue() == 2) {
			pb.setValor("pension", BD600);
		} else {
			pb.setValor("pension", BigDecimal.ZERO.setScale(2, BigDecimal.ROUND_HALF_UP));
		}
	}

	/**
	 * otrosgastos is 2000.00, plus 2000.00 when movil is set, plus 7750.00 or 3500.00 for a
	 * disabled earner under situper 1. It is capped at retrib minus cotizaciones, and gastos adds
	 * cotizaciones to it.
	 */
	private void calculosGastosDeducibles(PerceptorBean pb) {
		pb.setValor("gastosgen", BD2000);

		if ((Boolean) pb.getValor("movil")) {
			pb.setValor("incregasmovil", BD2000);
		} else {
			pb.setValor("incregasmovil", BigDecimal.ZERO);
		}

		if (((Integer) pb.getValor("situper")).intValue() == 1) {
			int discaper = (Integer) pb.getValor("discaper");
			if (discaper == 2 || (discaper == 1 && (Boolean) pb.getValor("movilper"))) {
				pb.setValor("incregasdistra", BD7750);
			} else if (discaper == 1) {
				pb.setValor("incregasdistra", BD3500);
			} else {
				pb.setValor("incregasdistra", BigDecimal.ZERO.setScale(2, BigDecimal.ROUND_HALF_UP));
			}
		} else {
			pb.setValor("incregasdistra", BigDecimal.ZERO);
		}

		pb.setValor("otrosgastos", pb.getValorAsBigDecimal("gastosgen").add(pb.getValorAsBigDecimal("incregasmovil")).add(pb.getValorAsBigDecimal("incregasdistra")));
		pb.escribirDesarrollo(new StringBuilder("OTROS GASTOS = ").append(pb.getValorAsBigDecimal("gastosgen")).append(" + ").append(pb.getValorAsBigDecimal("incregasmovil")).append(" + ").append(pb.getValorAsBigDecimal("incregasdistra")).append(" = ").append(pb.getValor("otrosgastos")).toString());

		// Otros gastos no pueden superar las retribuciones menos las cotizaciones.
		BigDecimal valor = pb.getValorAsBigDecimal(ERR_RETRIB).subtract(pb.getValorAsBigDecimal("cotizaciones"));
		// Example: retrib 3000.00 and cotizaciones 200.00 leave 2800.00; otrosgastos of 4000.00
		// with movil set is cut to 2800.00, and a negative remainder sets it to zero.
		if(valor.compareTo(BigDecimal.ZERO) < 0){
			pb.setValor("otrosgastos", BigDecimal.ZERO);
			pb.escribirDesarrollo("OTROS GASTOS = 0");
		}else if (pb.getValorAsBigDecimal("otrosgastos").compareTo(valor) > 0) {
			pb.setValor("otrosgastos", valor);
			pb.escribirDesarrollo(new StringBuilder("OTROS GASTOS = ").append(pb.getValorAsBigDecimal(ERR_RETRIB)).append(" - ").append(pb.getValorAsBigDecimal("cotizaciones")).append(" = ").append(valor).toString());
		}

		pb.setValor("gastos", pb.getValorAsBigDecimal("cotizaciones").add(pb.getValorAsBigDecimal("otrosgastos")));
		pb.escribirDesarrollo(new StringBuilder("GASTOS = ").append(pb.getValorAsBigDecimal("cotizaciones")).append(" + ").append(pb.getValorAsBigDecimal("otrosgastos")).append(" = ").append(pb.getValor("gastos")).toString());		
	}

	private void rendimientoNetoTrabajo(PerceptorBean pb) {

		// Net work income is retrib minus both irregular amounts and cotizaciones, floored at zero
		// by max.
		pb.setValor("rnt", BigDecimal.ZERO.max((pb.getValorAsBigDecimal(ERR_RETRIB)
				.subtract(pb.getValorAsBigDecimal(ERR_IRREGULAR1))
				.subtract(pb.getValorAsBigDecimal("irregular2"))
				.subtract(pb.getValorAsBigDecimal("cotizaciones")))));

		pb.escribirDesarrollo(new StringBuilder("RNT = ").append(pb.getValorAsBigDecimal(ERR_RETRIB)).append(" - ").append(pb.getValorAsBigDecimal(ERR_IRREGULAR1)).append(" - ").append(pb.getValorAsBigDecimal("irregular2")).append(" - ").append(pb.getValorAsBigDecimal("cotizaciones")).append(" = ").append(pb.getValor("rnt")).toString());		
	}

	/**
	 * Only the general reduction exists; red20 is set by reduccionDeCaracterGeneral.
	 */
	private void reduccionPorObtencionDeRendimientosDelTrabajo(PerceptorBean pb) {
		reduccionDeCaracterGeneral(pb);
	}

	/**
	 * red20 is 5565.00 up to rnt 13115.00, then falls by 1.5 per euro above it, reaching zero at
	 * 16825.00, and is zero above that.
	 */
	private void reduccionDeCaracterGeneral(PerceptorBean pb) {

		if (pb.getValorAsBigDecimal("rnt").compareTo(BD13115) <= 0) {
			pb.setValor("red20", BD5565);
			pb.escribirDesarrollo("RED20 = 5.565,00");
			//Se comprueba primero el menor 

		} else if (pb.getValorAsBigDecimal("rnt").compareTo(BD16825) <= 0) {

			// Example: rnt 15000.00 gives 5565 − 1.5 × 1885 = 2737.50.
			BigDecimal red20 = BD5565.subtract(BD15.multiply(pb.getValorAsBigDecimal("rnt").subtract(BD13115)));

			// Rounded half-up to cents; rebuilding from its string keeps that value and scale.
			pb.setValor("red20", new BigDecimal(red20.setScale(2, BigDecimal.ROUND_HALF_UP).toString()));
			pb.escribirDesarrollo(new StringBuilder("RED20 = 5.565 - [1.5 * (").append(pb.getValorAsBigDecimal("rnt")).append(" - 13.115,00)] = ").append(pb.getValor("red20")).toString());			

		} else {
			pb.setValor("red20", BigDecimal.ZERO.setScale(2, BigDecimal.ROUND_HALF_UP));
			pb.escribirDesarrollo("RED20 = 0");
		}		
	}

	/**
	 * rntredu subtracts otrosgastos and red20 from rnt and is floored at zero, so base never
	 * starts from a negative amount.
	 */
	private void rendimientoNetoReducido(PerceptorBean pb) {
		pb.setValor("rntredu", pb.getValorAsBigDecimal("rnt").subtract(pb.getValorAsBigDecimal("otrosgastos")).subtract(pb.getValorAsBigDecimal("red20")));
		pb.setValor("rntredu", pb.getValorAsBigDecimal("rntredu").max(BigDecimal.ZERO));		
		pb.escribirDesarrollo(new StringBuilder("RNTREDU = ").append(pb.getValorAsBigDecimal("rnt")).append(" - ").append(pb.getValorAsBigDecimal("otrosgastos")).append(" - ").append(pb.getValorAsBigDecimal("red20")).append(" = ").append(pb.getValor("rntredu")).toString());						
	}

	@Override
	public PerceptorBean createPerceptorBean() {
		return new PerceptorBeanImpl();
	}

	/**
	 * Returns a read-only view of the bean's list; later setErr calls on the bean still show
	 * through it.
	 */
	@Override
	public List<ErrorValidacionBean> getErrores(PerceptorBean pb) {
		return Collections.unmodifiableList(pb.getErr());
	}

	/**
	 * Reads version.mc from a properties resource on the classpath each call; if loading throws
	 * IOException the empty Properties is used and null is returned.
	 */
	@Override
	public String getVersion() {
		Properties prop = new Properties();
		try {
			prop.load(this.getClass().getResourceAsStream("/WEB-INF/R230/modelo.properties"));
		} catch (IOException e) { }
		return prop.getProperty("version.mc");
	}
	
	/**
	 * Gson cannot build interface types by itself, so two adapters construct AscendienteBeanImpl
	 * and DescendienteBeanImpl for values declared as AscendienteBean and DescendienteBean;
	 * everything else maps straight onto PerceptorBeanImpl.
	 */
	@Override
	public PerceptorBean createPerceptorBeanFromJson(String perceptorJson) {
		// Reads one ascendant object; missing keys keep 0 or false, unknown keys are skipped, and
		// a JSON null gives null.
		class AscendienteAdapter extends TypeAdapter<AscendienteBean> {
		  public AscendienteBean read(JsonReader reader) throws IOException {
		    if (reader.peek() == JsonToken.NULL) {
		      reader.nextNull();
		      return null;
		    }
		    
		    int anioNacimiento = 0;
		    int convivencia = 0;
		    int discapacidad = 0;
		    boolean movilidadReducida = false;
		    
		    reader.beginObject();
		    while (reader.hasNext()) {
		      String name = reader.nextName();
		      if ("anioNacimiento".equals(name)) {
		    	  anioNacimiento = reader.nextInt();
		      } else if ("convivencia".equals(name)) {
		    	  convivencia = reader.nextInt();
		      } else if ("discapacidad".equals(name)) {
		    	  discapacidad = reader.nextInt();
		      } else if ("movilidadReducida".equals(name)) {
		    	  movilidadReducida = reader.nextBoolean();
		      } else {
		        reader.skipValue();
		      }
		    }
		    reader.endObject();
		    
		    return new AscendienteBeanImpl(anioNacimiento, convivencia, discapacidad, movilidadReducida);
		  }
		  
		  /**
		   * write does nothing, so this adapter serves reading only.
		   */
		  public void write(JsonWriter writer, AscendienteBean value) throws IOException {
		  }
		}
		
		// Same pattern for descendants, with anioAdopcion and porEntero as extra keys.
		class DescendienteAdapter extends TypeAdapter<DescendienteBean> {
			  public DescendienteBean read(JsonReader reader) throws IOException {
			    if (reader.peek() == JsonToken.NULL) {
			      reader.nextNull();
			      return null;		      
			    }
			    
			    int anioNacimiento = 0;
			    int anioAdopcion = 0;
			    boolean porEntero = false;
			    int discapacidad = 0;
			    boolean movilidadReducida = false;
			    
			    reader.beginObject();
			    while (reader.hasNext()) {
			      String name = reader.nextName();
			      if ("anioNacimiento".equals(name)) {
			    	  anioNacimiento = reader.nextInt();
			      } else if ("anioAdopcion".equals(name)) {
			    	  anioAdopcion = reader.nextInt();
			      } else if ("porEntero".equals(name)) {			    	  
			    	  porEntero = reader.nextBoolean();
			      } else if ("discapacidad".equals(name)) {
			    	  discapacidad = reader.nextInt();
			      } else if ("movilidadReducida".equals(name)) {
			    	  movilidadReducida = reader.nextBoolean();
			      } else {
			        reader.skipValue();
			      }
			    }
			    reader.endObject();
			    
			    return new DescendienteBeanImpl(anioNacimiento, anioAdopcion, porEntero, discapacidad, movilidadReducida);
			  }
			  
			  public void write(JsonWriter writer, DescendienteBean value) throws IOException {
			  }
			}
		
		// The adapters and the Gson instance are created anew on each call.
		Gson gson = new GsonBuilder().registerTypeAdapter(DescendienteBean.class, new DescendienteAdapter())
									 .registerTypeAdapter(AscendienteBean.class, new AscendienteAdapter())
									 .create();
		  
		// A null JSON string gives null rather than a bean.
		final PerceptorBean perceptorBean = gson.fromJson(perceptorJson, PerceptorBeanImpl.class);
		
		return perceptorBean;
	}

	/**
	 * Counts descendants by age band, disability and share, walking the sorted list so positions
	 * match those used by the minimum calculation, and stores the counts under numdes keys and the
	 * first three shares under comhijo1 to comhijo3. The En counters count only entries whose
	 * factor is UNO.
	 */
	private void calculoYComputoDeDescendientes(PerceptorBean pb){						
		int numDesc = 0;
		int numDes3 = 0;
		int numDes325 = 0;
		int numDes3En = 0;
		int numDes325En = 0;
		int numDesMas3 = 0;
		int numDesMas3En = 0;
		int numDes3365 = 0;
		int numDes3365En = 0;
		int numDescMov = 0;
		int numDes65 = 0;
		int numDes65En = 0;
		int numDescMovEn = 0;
				
		// Sorting comes first because comhijo1 to comhijo3 and numdesmas3 depend on position in
		// the sorted list.
		ordenarDescendientes(pb);
		List<DescendienteBean> descendientesOrdenados = (List<DescendienteBean>)pb.getValor(DESCENDIENTES_ORDENADOS);		
		
		String comhijo1 = "";
		String comhijo2 = "";
		String comhijo3 = "";
		
		int nD = descendientesOrdenados.size();
		for(int i = 0; i < nD; i++ ){
			DescendienteBean descendiente = (DescendienteBean)descendientesOrdenados.get(i);
			int anioDesc = descendiente.getAnioNacimiento();
			int edadDesc = 2023 - anioDesc;
			int anioAdop = descendiente.getAnioAdopcion(); 
		    BigDecimal porEntero = descendiente.isPorEntero() ? PerceptorBeanTipos.UNO : PerceptorBeanTipos.UNMEDIO;
			int disca = descendiente.getDiscapacidad();
		
			numDesc++;
			// A descendant of at least 3 not adopted after 2020 goes to numdes325 if under 25 or
			// disabled; one under 3 or adopted after 2020 goes to numdes3. Example: born 2015 with
			// anioAdop 0 is 8 and counts in numdes325; born 2010 and adopted 2021 counts in
			// numdes3; born 1995 without disability counts in neither.
			if(edadDesc >= 3 && anioAdop <= 2020) {
				if((edadDesc >= 3 && edadDesc < 25) || edadDesc >= 25 && disca != 0) {
					numDes325++;
					if(porEntero.compareTo(PerceptorBeanTipos.UNO) == 0) numDes325En++;					
				}
			}
			else {
				numDes3++;
				if (porEntero.compareTo(PerceptorBeanTipos.UNO) == 0) numDes3En++;				
			}
			// The first three in sorted order, oldest first, get a share label; the fourth and
			// later are only counted in numdesmas3.
			switch(numDesc){
				case 1: comhijo1 = (porEntero.compareTo(PerceptorBeanTipos.UNO) == 0) ? POR_ENTERO : POR_MITAD; break;
				case 2: comhijo2 = (porEntero.compareTo(PerceptorBeanTipos.UNO) == 0) ? POR_ENTERO : POR_MITAD; break;
				case 3: comhijo3 = (porEntero.compareTo(PerceptorBeanTipos.UNO) == 0) ? POR_ENTERO : POR_MITAD; break;
				default: //> 3					
					numDesMas3++;
					if(porEntero.compareTo(PerceptorBeanTipos.UNO) == 0) numDesMas3En++;
					
			}
			// Grade 1 counts in numdes3365 and, with reduced mobility, in numdesmov; grade 2
			// counts in numdes65. Any other grade counts in neither.
			if (disca == 1) {
				numDes3365++;
				if (descendiente.isMovilidadReducida()) numDescMov++;
				if(porEntero.compareTo(PerceptorBeanTipos.UNO) == 0) {
					numDes3365En++;
					if(descendiente.isMovilidadReducida()) numDescMovEn++;
				}
			} else if(disca == 2) {
				numDes65++;
				if (porEntero.compareTo(PerceptorBeanTipos.UNO) == 0)  numDes65En++;				
			}
			//liberando memoria de objs java
			descendiente = null;
			porEntero = null;
		}//FIN for
		descendientesOrdenados = null;
		
		pb.setValor("numdes", numDesc);
		pb.setValor("numdes3", numDes3);
		pb.setValor("numdes325", numDes325);
		pb.setValor("numdesmas3", numDesMas3);
		pb.setValor("numdesmas3en", numDesMas3En);
		pb.setValor("numdes325en", numDes325En);
		pb.setValor("numdes3en", numDes3En);
		pb.setValor("numdes3365", numDes3365);
		pb.setValor("numdes3365en", numDes3365En);
		pb.setValor("numdesmov", numDescMov);
		pb.setValor("numdesmoven", numDescMovEn);
		pb.setValor("numdes65", numDes65);
		pb.setValor("numdes65en", numDes65En);
		
		pb.setValor("comhijo1", comhijo1);
		pb.setValor("comhijo2", comhijo2);
		pb.setValor("comhijo3", comhijo3);		
	}	
	
	/**
	 * Same counting for ascendants in input order, with convivencia 1 marking the En counters
	 * instead of porEntero.
	 */
	private void calculoYComputoDeAscendientes(PerceptorBean pb){
		int numAsc = 0;
		int numAs65A = 0;
		int numAs65AEn = 0;
		int numAs75A = 0;
		int numAs75AEn = 0;
		int numAs3365 = 0;
		int numAs3365En = 0;
		int numAs65 = 0;
		int numAs65En = 0;
		int numAsMov = 0;
		int numAsMovEn = 0;
		
		List<AscendienteBean> ascendientes = (List<AscendienteBean>)pb.getValor("ascendientes");
		int nD = ascendientes.size();

		for (int i = 0; i < nD; i++) {
			AscendienteBean ascendiente = ascendientes.get(i);			
			BigDecimal convivencia = new BigDecimal (ascendiente.getConvivencia());
			int edadAs = 2023 - ascendiente.getAnioNacimiento().intValue();
			int disca = ascendiente.getDiscapacidad();
			numAsc++;
			// Older than 74 counts only as 75a; 65 to 74, or 64 and under with any disability,
			// counts as 65a. Example: born 1953 is 70 and counts as 65a; born 1963 without
			// disability is 60 and counts in neither.
			if(edadAs > 74) {
				numAs75A++;
				if (convivencia.intValue() == 1) numAs75AEn++;
			} else if ((edadAs <= 74 && edadAs > 64) || (edadAs <= 64 && disca != 0 )) {
				numAs65A++;
				if (convivencia.intValue() == 1) numAs65AEn++;
			}
			if (disca == 1) {
				numAs3365++;
				if(convivencia.intValue() == 1) {
					numAs3365En++;			
				}
				if (ascendiente.isMovilidadReducida()) {
					numAsMov++;
					if(convivencia.intValue() == 1) {
						numAsMovEn++;					
					}
				}
			} else if (disca == 2) {			
				numAs65++;
				if(convivencia.intValue() == 1){					
					numAs65En++;
				}	
			}
			//Liberando memoria de objetos java
			ascendiente = null;
			convivencia = null;
		}//for
		ascendientes = null;
		
		pb.setValor("numas", numAsc);
		pb.setValor("numas65a", numAs65A);
		pb.setValor("numas65aen", numAs65AEn);	
		pb.setValor("numas75a", numAs75A);
		pb.setValor("numas75aen", numAs75AEn);
		pb.setValor("numas3365", numAs3365);
		pb.setValor("numas3365en", numAs3365En);
		pb.setValor("numas65", numAs65);
		pb.setValor("numas65en", numAs65En);
		pb.setValor("numasmov", numAsMov);
		pb.setValor("numasmoven", numAsMovEn);
	}
	
	/**
	 * Sets regularizacion true as soon as any cause from index 1 upward is selected; index 0 is
	 * ignored. Each cause is read through getValor(ERR_CAUSA, i), while the array length sets the
	 * bound.
	 */
	private void setRegularizacion(PerceptorBean pb){
		boolean[] causa = (boolean[])pb.getValor(ERR_CAUSA);
		// Ver si se selecciono una causa de regularización
		boolean regularizacion = false;
		for(int i = 1; i < causa.length; i++){
			if((Boolean)pb.getValor(ERR_CAUSA, i)){
				regularizacion = true;
				break;
			}
		}
		pb.setValor("regularizacion", regularizacion);
	}

	/**
	 * True when every character is in VALIDOSNIF, so a lowercase letter or a space returns false;
	 * an empty string returns true, and callers test for empty before it.
	 */
	private boolean validaNifMayus(String nif) {
		int length = nif.length(); // Obtener longitud
		for (int i = 0; i < length; i++) {
			if (VALIDOSNIF.indexOf(nif.charAt(i)) == -1) // Solo mayusculas
				return false;
		}
		return true;
	}
	
	/**
	 * Fills the list stored under DESCENDIENTES_ORDENADOS with the descendants sorted by birth
	 * year, leaving the input list unsorted. The existing list object is emptied, refilled and
	 * stored again.
	 */
	protected void ordenarDescendientes(PerceptorBean pb) {
		List<DescendienteBean> descendientes = (List<DescendienteBean>) pb.getValor(ERR_DESCENDIENTES);
		List<DescendienteBean> descendientesOrdenados = (List<DescendienteBean>) pb.getValor(DESCENDIENTES_ORDENADOS);
		descendientesOrdenados.clear();
		// Collections.copy throws unless the target is already as long as the source, so the list
		// is first padded with copies of one placeholder bean that the copy then overwrites.
		descendientesOrdenados.addAll(Collections.nCopies(descendientes.size(), pb.createDescendienteBean()));
		// para evitar que se ordene el origen
		Collections.copy(descendientesOrdenados, descendientes);
		// Earlier birth years sort first, so index 0 is the oldest; birth years are small enough
		// that the subtraction cannot overflow, and Collections.sort keeps equal years in input
		// order.
		Collections.sort(descendientesOrdenados, new Comparator<DescendienteBean>() {
			@Override
			public int compare(DescendienteBean o1, DescendienteBean o2) {
				return ((DescendienteBean) o1).getAnioNacimiento().intValue() - ((DescendienteBean) o2).getAnioNacimiento().intValue();
			}
		});
		pb.setValor(DESCENDIENTES_ORDENADOS, descendientesOrdenados);
		//Liberar memoria de objetos java
		descendientes = null;
		descendientesOrdenados = null;
	}
	
	
	
	/**
	 * Returns false as soon as a descendant born after 2005, or one with disability grade 2, is
	 * found; it returns true otherwise, including for an empty list. Example: born 2003 with grade
	 * 1 does not stop the loop.
	 */
	@Override
	public boolean avisoMonoparental(PerceptorBean pb) {
		
		List<DescendienteBean> descendientes = (List<DescendienteBean>) pb.getValor(ERR_DESCENDIENTES);
		int nD = descendientes.size();		
		for(int i = 0; i < nD; i++ ){
			DescendienteBean d = descendientes.get(i);
			int anioDesc = d.getAnioNacimiento();
			int disca = d.getDiscapacidad();
											
			if (anioDesc > 2005) 
				return false;
			else {
				if (anioDesc <= 2005 && disca == 2)
					return false;				
			}
		}//for		
		DescendienteBean d = null;
		descendientes = null;
		return true;		
	}

	/**
	 * Warns when the rate implied by retenido over percibido differs from tipoa by more than
	 * MARGEN_ERROR_TIPO. There is no warning without regularization or with cause 9, 10 or 11.
	 */
	@Override
	public boolean avisoTipoA(PerceptorBean pb) {
		
		if(!(Boolean) pb.getValor("regularizacion")) return false;
		
		boolean[] causa = (boolean[])pb.getValor(ERR_CAUSA);
		if (causa[9] || causa[11] || causa[10]) return false;
		
		// The implied rate is a fraction truncated to four places, while tipoa is a percent
		// divided exactly by 100. Example: retenido 1500.00 over percibido 10000.00 gives 0.1500;
		// tipoa 12 gives 0.12, a difference of 0.03. validar flags a zero percibido under
		// regularization with R9059 or R9060.
		BigDecimal tipoACalculado = pb.getValorAsBigDecimal("retenido").divide(pb.getValorAsBigDecimal(ERR_PERCIBIDO), 10, BigDecimal.ROUND_HALF_UP).setScale(4, BigDecimal.ROUND_DOWN);
		BigDecimal porcentajeTipoA=pb.getValorAsBigDecimal(ERR_TIPOA).divide(BigDecimal.valueOf(100));
		
		BigDecimal diferencia = porcentajeTipoA.subtract(tipoACalculado).abs();		
		int resultado = PerceptorBeanTipos.MARGEN_ERROR_TIPO.compareTo(diferencia);
		
		diferencia = null;
		tipoACalculado = null;
		// compareTo gives a negative value only when the margin is smaller than the difference, so
		// this returns true exactly then; a difference equal to the margin does not warn.
		return (resultado != 0 && resultado <= 0);		
	}

	/**
	 * Warns when regularizing without cause 9, 10 or 11 and basea is zero.
	 */
	@Override
	public boolean avisosBaseA(PerceptorBean pb) {

		if(!(Boolean) pb.getValor("regularizacion")) return false;
		
		boolean[] causa = (boolean[])pb.getValor(ERR_CAUSA);
		// Aviso si no hay causas 9, 10 ni 11 y basea es 0
		if (!causa[11] && !causa[10] && !causa[9] && pb.getValorAsBigDecimal(ERR_BASEA).compareTo(BigDecimal.ZERO) == 0) 
			return true;
		else
			return false;		
	}

	/**
	 * Warns under cause 11 when retrib is below percibido; validar's R9061 raises an error for the
	 * same case and also for equality.
	 */
	@Override
	public boolean avisosRetribA(PerceptorBean pb) {
				
		if((Boolean) pb.getValor("regularizacion") && (Boolean) pb.getValor(ERR_CAUSA,11)){
			
				if (pb.getValorAsBigDecimal(ERR_RETRIB).compareTo(pb.getValorAsBigDecimal(ERR_PERCIBIDO)) < 0)
					return true;
				else
					return false;
			}
		else 
			return false;
	}
	
	/**
	 * Holds checks that need calcular's results, so it must run after calcular. Errors go into the
	 * same list validar used, and the result is true only when that list is empty.
	 */
	@Override
	public boolean validarPostCalculos(PerceptorBean pb) {		
		boolean[] causa = (boolean[])pb.getValor(ERR_CAUSA);
		
		// 17.
		if (causa[1] && pb.getValorAsBigDecimal("base").compareTo(pb.getValorAsBigDecimal(ERR_BASEA)) == 0) {
			// Cause 1 requires base to differ from basea and cause 2 requires minperfa to differ
			// from minperfaa; compareTo ignores scale, so 100.0 and 100.00 count as equal.
			pb.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "R9083",  "De los datos introducidos no se desprende que se hayan producido variaciones en la base para determinar el tipo de retención, lo cual es incompatible con la causa de regularización consignada.", ERR_BASEA, -1));
		}
			
		// 18.
		if (causa[2] && pb.getValorAsBigDecimal("minperfa").compareTo(pb.getValorAsBigDecimal(ERR_MINPERFAA)) == 0) {
			pb.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "R9084",  "De los datos introducidos no se desprende que se hayan producido variaciones en el mínimo personal y familiar para determinar el tipo de retención, lo cual es incompatible con la causa de regularización consignada.", ERR_MINPERFAA, -1));
		}
		
		//19.		
		if ((Boolean) pb.getValor("regularizacion") && pb.getValorAsBigDecimal(ERR_MINOPAGOA).compareTo(BigDecimal.ZERO ) != 0 && pb.getValorAsBigDecimal("minopago").compareTo(BigDecimal.ZERO) < 0) {
			// A negative minopago from regularizacion is an error only when regularizing with a
			// non-zero minopagoa.
			pb.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "R9085",  "La cantidad consignada en importe de la minoración por pagos de préstamos para la vivienda determinado antes de la regularización es incorrecta.", ERR_MINOPAGOA, -1));
		}
		return pb.getErr().isEmpty();			
	}
	
	/**
	 * Checks a name character by character with the extended set enabled; a null string throws
	 * inside the try and gives false.
	 */
	public static boolean esAlfabeticoAEAT(String sCadena) {
		try {
			for (int i = 0; i < sCadena.length(); i++) {
				if (!esAlfabeticoAEAT(sCadena.charAt(i), true)) {
					return false;
				}
			}
			return true;
		} catch (Exception ex) {
			return false;
		}
	}

	/**
	 * With admitirExtendido, lowercase ASCII letters and the listed accented and special letters
	 * pass; uppercase ASCII, Ñ, Ç and the listed punctuation pass in either mode. Digits never
	 * pass here.
	 */
	public static boolean esAlfabeticoAEAT(char c, boolean admitirExtendido) {
		try {
			if (admitirExtendido) {
				// The cast to byte keeps only the low eight bits as a signed value, so the test
				// compares those bits with the ASCII range 97 to 122.
				if (((byte) c) >= 97 && ((byte) c) <= 122) {
					// Minusculas
					return true;
				}
				if (c == 231) {
					return true; // ç
				}
				if (c == 241) {
					return true; // ñ
				}
				if (c == 225 || c == 193 || c == 192 || c == 224
						|| c == 228 || c == 196) {
					// a´, A´, a`, A`, ä, Ä
					return true;
				}
				if (c == 233 || c == 201 || c == 200 || c == 232
						|| c == 235 || c == 203) {
					// e´, E´, e`, E`, ë, Ë
					return true;
				}
				if (c == 237 || c == 205 || c == 204 || c == 236
						|| c == 239 || c == 207) {
					// i´, I´, i`, I`, ï, Ï
					return true;
				}
				if (c == 243 || c == 211 || c == 210 || c == 242
						|| c == 246 || c == 214) {
					// o´, O´, o`, O`, ö, Ö
					return true;
				}
				if (c == 250 || c == 218 || c == 217 || c == 249
						|| c == 252 || c == 220) {
					// u´, U´, u`, U`, ü, Ü
					return true;
				}
			}
			if (esAlfabetico(c)) {
				// Mayusculas
				return true;
			}
			if (c == 209) {
				return true; // Ñ
			}
			if (c == 199) {
				return true; // Ç
			}
			if (c == '-') {
				return true;
			}
			if (c == ' ') {
				return true;
			}
			if (c == '\'') {
				return true;
			}
			if (c == '.') {
				return true;
			}
			if (c == ',') {
				return true;
			}
			if (c == ':') {
				return true;
			}
			if (c == '_') {
				return true;
			}
			if (c == '(') {
				return true;
			}
			if (c == ')') {
				return true;
			}
			if (c == '&') {
				return true;
			}
			return false;
		}
		catch (Exception ex) {
			return false;
		}
	}
	
	/**
	 * Uppercase ASCII test, delegated to ascii65a90.
	 */
	public static boolean esAlfabetico(char c) {
		return ascii65a90(c);
	}
	
	/**
	 * Compares the low eight bits, as a signed byte, with the range 65 to 90.
	 */
	private static boolean ascii65a90(char c) {
		if (((byte) c) >= 65 && ((byte) c) <= 90) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Used for names of holders who are not natural persons: every character must pass the
	 * alphanumeric check, and a null string gives false.
	 */
	public static boolean esAlfanumericaAEAT(String sCadena) {
		try {
			for (int i = 0; i < sCadena.length(); i++) {
				if (!esAlfanumericaAEAT(sCadena.charAt(i))) {
					return false;
				}
			}
			return true;
		} catch (Exception Ex) {
			return false;
		}
	}
	
	/**
	 * Accepts anything esAlfabeticoAEAT accepts with the extended set, plus digits, ';' and '/'.
	 */
	public static boolean esAlfanumericaAEAT(char c) {
		try {
			if (esAlfabeticoAEAT(c, true)) {
				return true;
			}
			if (esNumerica(c)) {
				return true;
			}
			if (c == ';') {
				return true;
			}
			if (c == '/') {
				return true;
			}
		} catch (Exception ex) {
			return false;
		}
		return false;
	}
	
	public static boolean esNumerica(char c) {
		return ascii48a57(c);
	}
	
	/**
	 * Compares the low eight bits, as a signed byte, with the range 48 to 57.
	 */
	private static boolean ascii48a57(char c) {
		if (((byte) c) >= 48 && ((byte) c) <= 57) {
			return true;
		} else {
			return false;
		}
	}
}
