package de.lornerio.tools;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * A file array is 1-, 2- or 3-dimensional. The first dimension (i) runs from
 * west to east, the second dimension (j) from south to north and the third
 * dimension (k) from the lowest to the highest level.
 * <p>
 * The array files are read in text mode with a header; binary data are rejected.
 * <p>
 * The header consists of lines starting with a letter or a star.
 * Every line after the first star is a data line. A header line must have
 * at least one word. The name of a variable and its content are separated
 * by any number of spaces or tabulators. If a value contains any space then
 * enclose it by quotation marks ("). A single quote (') starts a comment.
 * <p>
 * Evaluated attributes are:
 * <table>
 * <tr><td> dims </td><td> 1, 2 or 3 </td><tr/>
 * <tr><td> lowb following by <code>dims</code> numbers <td> lower bounds of the array values </td><tr/>
 * <tr><td> hghb following by <code>dims</code> numbers <td> upper bounds of the array values </td><tr/>
 * <tr><td> sequ </td><td> defines the sequence of data in the files.
 * This is a string of <code>dims</code> two-character words separated by commas. These words
 * are 'i+', 'i-', 'j+', 'j-', 'k+' or 'k-' for increasing/decreasing values of i/j/k.
 * The rightmost entry is the one with the shortest period. Default is 'i+,j+,k+'.
 * <td/>
 * <tr><td><code>mode</code></td><td> must be 'text' if given </td><tr/>
 * <tr><td><code>form|format</code></td><td> print format of the data, see <code>format</code> </td><tr/>
 * <tr><td><code>faktor|factor|fact</code></td><td> (optional) scale factor of the data </td><tr/>
 * <tr><td><code>arrtype|artp</code></td><td> (optional) array type </td><tr/>
 * <tr><td><code>valdef|vldf</code></td><td> (optional) defines how the values at the
 * points are meant </td><tr/>
 * </table>
 */

public class A2KArray {
	/**
	 * true if the array was read completely from a file or created from given bounds.
	 */

	public boolean valid = false;
	/**
	 * Message from last attempted operation (usually read or write). 
	 */
	public String message;
	/**
	 * path of the data file
	 */
	public String name;
	/**
	 * the 1-d, 2-d or 3-d array values
	 */
	protected float[] data;
	/**
	 * This instance of <code>HashMap</code> holds the attributes, which were read from the header.
	 */
	protected HashMap<String, String[]> values;
	/**
	 * Comes from attribute <code>valdef</code> or <code>vldf</code>. If not given, it is P,
	 * or V for arrays whose type starts with C.
	 */
	public String vldf;

	/**
	 * scale factor of the data in the file: values read are divided by it, values written
	 * are multiplied by it. Taken from the <code>form</code>, <code>format</code> or
	 * <code>factor</code> attribute. If not available, fact=1.
	 */
	public float fact = 1;
	/**
	 * Describes the print format of the data block.
	 * Must be of the form %(*coefficient)format, e.g. %(*100)f6.1.
	 * The part <code>(*coefficient)</code> is optional, coefficient must be a 
	 * real number.
	 * The inverse may be written as <code>%(/coefficient)format</code> as well.
	 */
	public String format;

	private static boolean DEBUG = false;
	private static boolean VERBOSE = false;

	private int dims; // = 1, 2 or 3
	private int i1, i2, ni;
	private int j1, j2, nj;
	private int k1, k2, nk;
	private int nn = -1;
	private int[] lowBound;
	private int[] hghBound;
	private int m0, mi, mj, mk;
	public String artp;

	/**
	 * Construct a new array from a file.
	 * @param path path of the data file
	 * @param file name of the data file
	 */
	public A2KArray (String path, String file) {
		if (VERBOSE)
			System.out.println("A2KArray(" + path+", "+ file + ")");
		message = "starting";

		values = new HashMap<String, String[]> ();
		File fl = new File(path, file);
		name = fl.getPath();
		FileReader flr;
		BufferedReader bfr;
		try {
			flr = new FileReader(fl);
			bfr = new BufferedReader (flr);
		} catch (IOException e1) {
			message = "*** unable to read file "+name;
			if (VERBOSE)
				System.out.println("LasatArray: "+message);
			return;
		}
		String s;

		int nLines = 0;
		boolean bBinary = false;

		int i;
		int n = 0;

		String [] ss = null;
		String [] sqs = null;
		String sq = "";
		String check = "";
		int [] iv = null;

		format = null;

		try {

			boolean expectStar = true;
			// Lines before the first star form the header and go into values; every non-empty line
			// after it is data, read until the data stop.
			while ( null != (s = bfr.readLine()) ) {

				nLines ++;
				if (DEBUG)
					System.out.println("line "+nLines+":" + s);

				// Empty lines are skipped in both phases.
				if (s.length () < 1)
					continue;

				if (!expectStar) {
					check = "reading data";
					if (DEBUG)
						System.out.println("reading data");
					ss = s.split("\\s+"); // not very fast but good enough
					int ls = ss.length;
					if (DEBUG)
						System.out.println("ls="+ls);
					break1: for (i = 0; i < ls; i++) {
						String s1 = ss[i];
						// A leading blank makes split yield an empty first token, which is skipped
						// here.
						if (s1.length() == 0)
							continue;
						float f = makeFloat(s1);
						// A token that is no number ends reading. undef, +inf, -inf and ? are not
						// NaN and are stored as infinities; the trailing *** line gives NaN.
						if (Float.isNaN(f))
							break;
						if (iv != null) {
							// Values arrive in the order given by sequ and are divided by fact.
							// Example: with form %(*100)5.0f a file value 250 is stored as 2.5.
							data[m0+iv[0]*mi+iv[1]*mj+iv[2]*mk] = f / fact;
							// ivNext returns null after the last position, so the next token ends
							// reading.
							iv = ivNext (iv, sqs);
							n++;
							// n == nn means every element was filled; the labelled break leaves i
							// below ls.
							if (n == nn)
								break break1;
						}
						else break;
					}
					// Any early exit from the token loop (bad token, sequence exhausted, array
					// full) ends the whole read. Only a line consumed completely continues with
					// the next line.
					if (i < ls) {
						break;
					}
					continue;
				}

				char c = s.charAt (0);

				// In the header, lines starting with a minus or a blank are ignored.
				if (c=='-' || c==' ' )
					continue;
				else if (c == '*') {
					// The first star line closes the header. The attributes are checked in this
					// order, and check names the one being tested for the error message. Any
					// failing check breaks out of the read loop and leaves valid false.
					if (VERBOSE)
						System.out.println("VALUES:\n"+toString());
					// error messages begin with check...
					check = "dims (number of dimensions)";
					// dims must be 1 to 3; lowb and hghb must each hold exactly dims integers.
					int [] ii = getIntegers ("dims");
					if (ii == null)
						break;
					dims = ii[0];
					if (dims < 1 || dims > 3)
						break;
					check ="lowb (lower bounds)";
					ii = getIntegers ("lowb");
					if (ii == null || ii.length != dims)
						break;
					lowBound = ii;

					check = "hghb (upper bounds)";
					ii = getIntegers ("hghb");
					if (ii == null || ii.length != dims)
						break;
					hghBound = ii;

					check = "form";
					// form is required: a null format makes LFormat throw, and the outer catch
					// ends the read with check still "form".
					format = getString ("form|format");
					LFormat lf = new LFormat (format);
					// fact is taken first from the format coefficient; a factor attribute below
					// overrides it.
					fact = (float) lf.factor;

					// set index bounds, sizes and offsets
					int rc = setIndices ();
					if (DEBUG)
						System.out.println("setIndices="+rc);
					if (rc < 0) {
                        System.out.println("*** error in array " + name
                                + "\ncan't set indices ("+rc+")");
                        valid = false;
                        return;
					}

					check = "mode = text ?";
					s = getString ("mode");
					// A missing mode counts as text. getString strips quotes, so mode "text"
					// passes as well.
					bBinary = s == null? false : !s.equals("text");
					if (bBinary) { // the array is binary
                        System.out.println("*** error in array " + name
                            + "\ncan't read binary data");
                        valid = false;
                        break;
                    }

					check = "sequ (sequence definition)";
					// getSqs needs the bounds set by setIndices. The default keeps the first dims
					// words: dims=2 gives substring(0, 5) = i+,j+.
					sq = getString("sequ");
					if (sq == null)
						sq = ("i+,j+,k+".substring(0, 3*dims-1));
					// getSqs replaces this start with the first point of the sequence, using the
					// upper bound for each decreasing index.
					iv = new int [] {i1, j1, k1};
					sqs = getSqs (sq, iv);
					if (sqs == null)
						break;

					check = "";
                    artp = getString("arrtype|artp");
                    if (artp != null)
                        artp = artp.toUpperCase();

					s = getString ("valdef|vldf");
					if (s != null) {
						vldf = s;
					}
					else {
						vldf = "P";
						if (artp != null && artp.startsWith("C"))
							vldf="V";
					}

					double [] dd = getDoubles ("faktor|factor|fact");
					if (dd != null && dd.length > 0)
						fact = (float) dd[0];
					// A factor of zero or below is replaced by 1, since read values are divided by
					// it.
					if (fact <= 0)
						fact = 1;
					c = vldf.charAt(0);
					expectStar = false;
					// data is allocated only once the header is complete and nn is known.
					data = new float [nn];
					if (DEBUG)
						System.out.println("header evaluated");
				}
				else {
					check = "parse header";
					if (DEBUG)
						System.out.println("parsing header");
					if (parseHeader (s, values)) {
						if (DEBUG)
							System.out.println("continuing");
						continue;
					}
					break;
				}

			}
			// valid requires exactly nn values; a file that ends early leaves valid false with
			// check "reading data".
			if (n == nn) {  // all data values read
				valid = true;
			}
			if (DEBUG)
				System.out.println("valid="+valid);

		} catch (Exception e) {
			if (DEBUG)
				e.printStackTrace(System.out);
		}
		try {
			bfr.close();
			flr.close();
		} catch (IOException e2) { }

		if (!valid) {
			message = "*** reading of "+name+" aborted with line "+nLines+"\n"
			+"    error in check: "+check;
		}
		else {
			message = "reading of "+name+" succeeded ("+nLines+" lines)";
		}
		if (VERBOSE)
			System.out.println(message);
	}

	// advances the rightmost index of the sequence, carrying over to the left;
	// returns null after the last element
	private int [] ivNext (int [] iv, String [] sqs) {
		int k;
		char c1, c2;

		int ia = iv[0];
		int ja = iv[1];
		int ka = iv[2];

		// Odometer step from the rightmost word: an index that runs past its bound wraps to the
		// other end, and the carry moves one word left. Setting k=-1 ends the loop, and the
		// decrement then leaves k at -2. So k is still -1 after the loop only when every index
		// wrapped, that is, past the last element. Example: sequ j-,i+ with i 1..3 and j 1..2
		// visits (1,2),(2,2),(3,2),(1,1),(2,1),(3,1), then null.
		for (k=dims-1; k>=0; k--) {
			c1 = sqs[k].charAt(0);
			c2 = sqs[k].charAt(1);
			switch (c1) {
			case 'i' :
				if (c2 == '-') {
					ia --;
					if (ia < i1) {
						ia = i2;
						break;
					}
					k  = -1;
					break;
				}
				ia ++;
				if (ia > i2) {
					ia = i1;
					break;
				}
				k = -1;
				break;
			case 'j' :
				if (c2 == '-') {
					ja--;
					if (ja < j1) {
						ja = j2;
						break;
					}
					k = -1;
					break;
				}
				ja++;
				if (ja > j2) {
					ja = j1;
					break;
				}
				k = -1;
				break;
			case 'k' :
				if (c2 == '-') {
					ka--;
					if (ka < k1) {
						ka = k2;
						break;
					}
					k = -1;
					break;
				}
				ka++;
				if (ka > k2) {
					ka = k1;
					break;
				}
				k = -1;
				break;
			default:
				// An unknown letter ends the sequence: k=0 becomes -1 after the decrement.
				k = 0;
				break;
			}
		}
		if (k==-1)
			return null;
		return new int [] {ia, ja, ka};
	}

	/**
	 * Splits sequ into dims words and writes the first point of the sequence into iv. Returns
	 * null, with iv unchanged, if the word count differs from dims, a word starts with '+' or with
	 * a letter other than i, j or k, or one of the first dims indices is missing. Duplicates are
	 * therefore rejected. Only the first two characters of a word count, and any second character
	 * other than '-' means increasing.
	 */
	private String [] getSqs (String sq, int [] iv) {
		String [] sqs;
		// check for valid sequences 1
		boolean [] indexSequ = {false, false, false};
		int ia = i1;
		int ja = j1;
		int ka = k1;
		sqs = sq.split(",");
		if (sqs.length != dims)
			return null;
		int k;
		for (k=0; k<dims; k++) { // must contain dims different words
			// with length 2, e.g. i+ or k-
			if (sqs[k].length() < 2) {
				// A bare letter means increasing, so i becomes i+. An empty word becomes + and is
				// rejected below.
				sqs[k] = sqs[k]+"+";
			}
			char c1 = sqs[k].charAt(0);
			if (c1 == '+')
				return null;
			char c2 = sqs[k].charAt(1);
			switch (c1) {
			case 'i' :
				ia = (c2 == '-')? i2: i1;	
				indexSequ[0] = true;
				break;
			case 'j' :
				ja = (c2 == '-')? j2: j1;
				indexSequ[1] = true;
				break;
			case 'k' :
				ka = (c2 == '-')? k2: k1;
				indexSequ[2] = true;
				break;
			default:
				return null;
			}

		}
		// check for valid sequences 2
		for (k=0; k<dims; k++) { // must contain dims different words
			if (indexSequ[k]== false)
				return null;
		}
		iv[0] = ia;
		iv[1] = ja;
		iv[2] = ka;
		return sqs;
	}

	/**
	 * creates an array filled with zeros from the given boundaries of <code>i</code>
	 * @param i1 lower bound of the array values
	 * @param i2 higher bound of the array values
	 */
	public A2KArray (int i1, int i2) {
		dims = 1;
		this.i1 = i1; this.i2 = i2;
		lowBound = new int [dims];
		hghBound = new int [dims];
		lowBound[0] = i1; hghBound[0] = i2;
		ni = i2 - i1 + 1;
		mi  = 1;
		m0 = -(mi*i1);
		nn = ni;
		data = new float [nn];
		vldf = "P";
		valid = true;
		values = new HashMap<String, String[]> ();
	}

	/**
	 * creates an array filled with zeros from the given boundaries of <code>i</code>
	 * and <code>j</code>.
	 * @param i1 lower bound of the array values in i direction
	 * @param i2 higher bound of the array values
	 * @param j1 lower bound in j direction
	 * @param j2 higher bound
	 */
	public A2KArray (int i1, int i2, int j1, int j2) {
		dims =2;
		this.i1 = i1; this.i2 = i2;
		this.j1 = j1; this.j2 = j2;
		lowBound = new int [dims];
		hghBound = new int [dims];
		lowBound[0] = i1; hghBound[0] = i2;
		lowBound[1] = j1; hghBound[1] = j2;
		ni = i2 - i1 + 1; nj = j2 - j1 + 1;
		mj = 1; mi = nj*mj;
		m0 = -(mi*i1 + mj*j1);
		nn = ni*nj;
		data = new float [nn];
		vldf = "P";
		valid = true;
		values = new HashMap<String, String[]> ();
	}

	/**
	 * creates an array filled with zeros from the given boundaries of <code>i</code>
	 * , <code>j</code> , and <code>k</code>.
	 * @param i1 lower bound of the array values in i direction
	 * @param i2 higher bound of the array values
	 * @param j1 lower bound in j direction
	 * @param j2 higher bound
	 * @param k1 lower bound in k direction
	 * @param k2 higher bound
	 */
	public A2KArray (int i1, int i2, int j1, int j2, int k1, int k2) {
		dims = 3;
		this.i1 = i1; this.i2 = i2;
		this.j1 = j1; this.j2 = j2;
		this.k1 = k1; this.k2 = k2;
		lowBound = new int [dims];
		hghBound = new int [dims];
		lowBound[0] = i1; hghBound[0] = i2;
		lowBound[1] = j1; hghBound[1] = j2;
		lowBound[2] = k1; hghBound[2] = k2;
		ni = i2 - i1 + 1; nj = j2 - j1 + 1; nk = k2 - k1 + 1;
		mk = 1; mj = nk*mk; mi = nj*mj;
		m0 = -(mi*i1 + mj*j1 + mk*k1);
		nn = ni*nj*nk;
		data = new float [nn];
		vldf = "P";
		valid = true;
		values = new HashMap<String, String[]> ();
	}

	@Override
	/**
	 * creates a deep copy.
	 */
	public Object clone () throws CloneNotSupportedException {
		A2KArray la;
		if (dims == 1)
			la = new A2KArray(i1, i2);
		else if (dims == 2)
			la = new A2KArray (i1, i2, j1, j2);
		else if (dims == 3)
			la = new A2KArray (i1, i2, j1, j2, k1, k2);
		else return null;

		int n = data.length;
		la.data = new float [n];
		System.arraycopy (data, 0, la.data, 0, n);
		la.message = message;
		la.name = name;
		la.valid =valid;
		// The map is new, but its String[] values are shared with this array.
		if (values != null)
			la.values = new HashMap <String, String[]> (values);
		la.vldf = vldf;
		la.format = format;

		la.dims = dims;
		la.i1 = i1; la.i2 = i2; la.ni = ni;
		la.j1 = j1; la.j2 = j2; la.nj = nj;
		la.k1 = k1; la.k2 = k2; la.nk = nk;
		la.nn = nn;
		la.lowBound = new int [dims];
		System.arraycopy (lowBound, 0, la.lowBound, 0, dims);
		la.hghBound = new int [dims];
		System.arraycopy (hghBound, 0, la.hghBound, 0, dims);
		la.m0 = m0;
		la.mi = mi; la.mj = mj; la.mk = mk;
		la.fact = fact;
		la.artp = artp;
		return la;
	}

	// called after values of dims, lowBound and hghBound were set.
	// Sets the index bounds, sizes, strides and base offset.
	private int setIndices () {
		if (DEBUG)
			System.out.println("setting indices");
		if (dims <1 || dims>3)
			return -2;
		// Unused dimensions keep bound 0, size 1 and stride 0, so the three-term index formula
		// works for every dims.
		k1 = j1 = i1 = 0;
		k2 = j2 = i2 = 0;
		mi = mj = mk = 0;
		nk = nj = ni = 1;
		i1 = lowBound[0]; i2 = hghBound[0]; ni = i2 - i1 + 1;
		mi  = 1;
		if (dims != 1) {
			j1 = lowBound[1]; j2 = hghBound[1]; nj = j2 - j1 + 1;
			// Row-major with the last dimension fastest: mk=1, mj=nk, mi=nj*nk.
			mj = 1; mi = mi*nj;
			if (dims != 2) {
				k1 = lowBound[2]; k2 = hghBound[2]; nk = k2 - k1 + 1;
				mk = 1;
				mi = mi*nk;
				mj = mj*nk;
			}
		}
		nn = ni*nj*nk;
		// m0 shifts the lower bounds to index 0. Example: dims=2, i 1..3, j 0..4 gives mi=5, mj=1,
		// m0=-5, and (2,3) maps to -5+10+3=8.
		m0 = -(mi*i1 + mj*j1 + mk*k1);
		return 0;
	}

	/**
	 * Splits a header line into words separated by blanks or tabs. The first word, lowercased, is
	 * the key and the rest are the values. A quoted word keeps its quotes and may contain blanks;
	 * a quote preceded by a backslash does not close it. A single quote outside a quoted word
	 * starts a comment. Returns false for a line with no word, which ends the header with an
	 * error. A repeated key replaces the earlier entry.
	 */
	private boolean parseHeader (String s, HashMap<String, String []> hsh) {
		ArrayList<String> v = new ArrayList <String> ();
		int i, j;
		int l = s.length ();
		for (i=0; i < l; i++) {
			char c = s.charAt (i);
			if (c == '\'')
				break;
			if (c == ' ' || c == '\t')
				continue;
			if (c != '"') {
				for ( j=i+1; j < l; j++) {
					c = s.charAt (j);
					if (c == ' ' || c == '\t')
						break;
				}
				v.add ( s.substring (i, j));
			}
			else {
				for ( j=i+1; j < l;j++) {
					if (s.charAt (j) != '"' || (j != i+1 && s.charAt (j-1)== '\\'))
						continue;
					break;
				}
				v.add ( s.substring (i, j+1));
				// Skips the closing quote; the loop increment then skips the character after it.
				j++;
			}
			i = j;
		}
		int n = v.size ();
		if (n == 0)
			return false;
		String key = v.get(0);
		String [] ss = new String [n-1];
		for (i=1; i<n; i++)
			ss[i-1] = v.get(i);
		hsh.put (key.toLowerCase (), ss);
		return true;
	}

	/** 
	 * @return the dimensions of the array (1, 2 or 3)
	 */
	public int getDims () {
		return dims;
	}

	/**
	 * @param key attribut name, coded as in the header, only within the header lines
	 * @return the array of double values that have been read from the given attribute
	 */
	public double [] getDoubles (String key) {
		String [] ss = getStrings (key);
		if (ss == null)
			return null;
		int n = ss.length;
		double [] dd = new double [n];
		for (int i=0; i<n; i++) {
			dd[i] = makeDouble (ss[i]);
		}
		return dd;
	}

	/**
	 * @param key attribut name, coded as in the header, only within the header lines
	 * @return the double value that correspond to the given attribute
	 */
	public double getDouble (String key) {
		String  s;
		s = getString(key);
		if (s == null)
			return Double.NaN;
		return makeDouble(s);
	}

	/**
	 * @param key attribut name, coded as in the header, only within the header lines
	 * @return the array of integer values that have been read from the given attribute
	 */

	public int [] getIntegers (String key) {
		String [] ss = getStrings (key);
		if (ss == null)
			return null;
		int n = ss.length;
		int [] ii = new int [n];
		try {
			for (int i=0; i<n; i++)
				ii[i] = Integer.parseInt(ss[i].trim());
		} catch (NumberFormatException e) {
			return null;
		}
		return ii;
	}

	/**
	 * @param key key attribut name, coded as in the header, only within the header lines
	 * @return the integer value that correspond to the given key
	 */
	public int getInteger (String key) {
		String s = getString(key);
		if (s == null)
			return Integer.MIN_VALUE;
		int i;
		try {
			i = Integer.parseInt (s.trim());
		} catch (NumberFormatException e) { return Integer.MIN_VALUE; }
		return i;
	}

	/**
	 * @return the lower bounds of the array values
	 */
	public int [] getLowerBounds () {
		return lowBound;
	}

	/**
	 * @param dim dimension
	 * @return the least value in in the given dimension of a given array
	 * @throws Exception Invalid dimension
	 */
	public int getLowerBound (int dim) throws Exception {
		int n = 0;
		if (dim < 0 || dim >= dims)
			exit ("invalid dimension");
		switch (dim) {
		case 0: n = i1; break;
		case 1: n = j1;
            break;
		case 2: n = k1; break;
		}
		return n;
	}

	/**
	 * @param s A string that is 0, k, i or j.
	 * @return the index stride for "i", "j" or "k", the base offset for "0", zero otherwise.
	 * By these means, the index within the <code>data</code> field can be calculated
	 * without any reference to the lower bounds.
	 */
	public int getOffset (String s) {
		// Element (i,j,k) is at data[m0 + i*mi + j*mj + k*mk].
		if (s.equals("0"))
			return m0;
		if (s.equals("i"))
			return mi;
		if (s.equals("j"))
			return mj;
		if (s.equals("k"))
			return mk;
		return 0;
	}

	/** 
	 * @return the number of array values
	 */
	public int getNumberOfElements () { return nn; }

	/**
	 * @param key attribut name, coded as in the header, only within the header lines
	 * @return the array of strings that have been read from the given attribute
	 */
	public String [] getStrings (String key) {
		// The key may list alternatives separated by '|'. The first one present wins, compared in
		// lower case. Surrounding quotes are removed in the stored array itself, so later calls
		// see the unquoted values.
		int kk1, kk2;
		int l = key.length ();
		for (kk1 = 0; kk1 < l; kk1++) {
			if (key.charAt(kk1) == '|')
				continue;
			kk2 = key.indexOf ('|', kk1);
			if (kk2 < 0)
				kk2 = l;
			String [] ss = values.get (key.substring (kk1, kk2).toLowerCase());
			if (ss != null) {
				for (int i = 0; i < ss.length; i++) {
					int ii2 = ss[i].length()-1;
					if (ii2 >= 0) {
						if (ss[i].charAt(0) == '"' && ss[i].charAt(ii2) == '"') {
							ss[i] = ss[i].substring(1, ii2);
						}
					}
				}
				return ss;
			}
			kk1 =kk2;
		}
		return null;
	}

	/**
	 * @param key attribut name, coded as in the header, only within the header lines
	 * @return the string value that corresponds to the given attribute
	 */
	public String getString (String key) {
		// Same lookup as getStrings, but returns only the first value with its quotes stripped; an
		// alternative with no values is passed over.
		String s = null;
		int l = key.length ();
		for (int kk1 = 0; kk1 < l; kk1++) {
			if (key.charAt(kk1) == '|')
				continue;
			int kk2 = key.indexOf ('|', kk1);
			if (kk2 < 0)
				kk2 = l;
			String [] ss = values.get (key.substring (kk1, kk2).toLowerCase());
			if (ss != null && ss.length != 0) {
				s = ss[0];
				int ii2 = s.length()-1;
				if (ii2 >= 0) {
					if (s.charAt(0) == '"' && s.charAt(ii2) == '"') {
						s = s.substring(1, ii2);
					}
				}
				return s;
			}
			kk1 =kk2;
		}
		return null;
	}

	/**
	 * @return get the upper bounds of the array values.
	 */
	public int [] getUpperBounds () {
		return hghBound;
	}

	/**
	 * @param dim 0, 1 or 2 (dimension)
	 * @return the upper bound in the given dimension of a given array
	 * @throws Exception invalid dimension
	 */
	public int getUpperBound (int dim) throws Exception {
		int n = 0;
		if (dim < 0 || dim >= dims)
			exit ("invalid dimension");
		switch (dim) {
		case 0: n = i2; break;
		case 1: n = j2; break;
		case 2: n = k2;
		}
		return n;
	}

	/**
	 * @param flag if flag>0, return <code>mj</code>, otherwise <code>m0</code>
	 * @return array index offset
	 */
	public int getIndexOffset (int flag) {
		if (flag>0)
			return mj;
		return m0;
	}

	/**
	 * transforms a string to a numeric value supporting 
	 * <code>undef</code>, <code>+inf</code>, <code>-inf</code>, <code>?</code>
	 * and decimal commas
	 * @param s string to be converted
	 * @return the converted <code>double</code> value 
	 */
	public static double makeDouble (String s) { 
		double d = Double.NaN;
		if (s == null)
			return Double.NaN;
		// undef reads as +infinity and ? as -infinity. A decimal comma is accepted, so 1,5 gives
		// 1.5. Unparseable text returns NaN.
		s = s.toLowerCase ();
		if (s.equals("undef"))
			d = Double.POSITIVE_INFINITY;
		else if (s.equals ("+inf"))
			d = Double.POSITIVE_INFINITY;
		else if (s.equals ("-inf"))
			d = Double.NEGATIVE_INFINITY;
		else if (s.equals ("?"))
			d = Double.NEGATIVE_INFINITY;
		else {
			try {
				d = Double.parseDouble(s.replace(',', '.'));
			} catch (NumberFormatException e) {}
		}
		return d;
	}

	/**
	 * transforms a string to a numeric value supporting 
	 * <code>undef</code>, <code>+inf</code>, <code>-inf</code>, <code>?</code>
	 * and decimal commas
	 * @param s string to be converted
	 * @return the converted <code>float</code> value 
	 */
	public static float makeFloat (String s) { 
		float d = Float.NaN;
		if (s == null)
			return Float.NaN;
		// Same mapping as makeDouble, in float.
		s = s.toLowerCase ();
		if (s.equals("undef"))
			d= Float.POSITIVE_INFINITY;
		else if (s.equals("+inf"))
			d = Float.POSITIVE_INFINITY;
		else if (s.equals("-inf"))
			d = Float.NEGATIVE_INFINITY;
		else if (s.equals("?"))
			d = Float.NEGATIVE_INFINITY;
		else {
			try {
				d = Float.parseFloat(s.replace(',', '.'));
			} catch (NumberFormatException e) {
				
			}
		}
		return d;
	}

	// *******************************************************************
	//      S U B S   F O R   E V A L U A T I O N   O F   R E S U L T S
	// *******************************************************************

	/**
	 * Sets an array value.
	 * @param i i index from which the value to be set
	 * @param f the value to be set
	 * @throws Exception invalid dimension or i is out of range
	 */
	public void setValue (int i, float f) throws Exception {
		if (dims > 1)
			exit ("invalid dimension");
		if (i < i1 || i > i2)
			exit ("index i out of range");
		data[m0 + i*mi] = f;
	}

	/**
	 * Sets an array value.
	 * @param i i index from which the value to be set
	 * @param j j index from which the value to be set
	 * @param f the value to be set
	 * @throws Exception invalid dimension or i or j is out of range
	 */
	public void setValue (int i, int j, float f) throws Exception {
		if (dims > 2)
			exit ("invalid dimension");
		if (i < i1 || i > i2)
			exit ("index i out of range");
		// For a 1-d array j1 = j2 = 0 and mj = 0, so only j = 0 passes.
		if (j< j1 || j > j2)
			exit ("index j out of range");
		data[m0 + i*mi+ j*mj] = f;
	}

	/**
	 * Sets an array value. The dimension is not checked.
	 * @param i i index from which the value to be set
	 * @param j j index from which the value to be set
	 * @param k k index from which the value to be set
	 * @param f the value to be set
	 * @throws Exception i, j or k is out of range
	 */
	public void setValue (int i, int j, int k, float f) throws Exception {
		// For fewer dimensions k1 = k2 = 0 and mk = 0, so only k = 0 passes.
		if (i < i1 || i > i2)
			exit ("index i out of range");
		if (j< j1 || j > j2)
			exit ("index j out of range");
		if (k< k1 || k> k2)
			exit ("index k out of range");
		data[m0 + i*mi + j*mj + k*mk] = f;
	}

	/**
	 * Get an array value.
	 * @param i i index of the value
	 * @return value of the given array at index i
	 * @throws Exception invalid dimension or i is out of range
	 */
	public float value (int i) throws Exception {
		if (dims > 1)
			exit ("invalid dimension");
		if (i < i1 || i>i2)
			exit ("index i out of range");
		return data[m0 + i*mi];
	}

	/**
	 * Get an array value.
	 * @param i i index of the value
	 * @param j j index of the value
	 * @return value of the given array at index i, j
	 * @throws Exception invalid dimension or i or j is out of range
	 */
	public float value (int i, int j) throws Exception {
		if (dims > 2)
			exit ("invalid dimension");
		if (i < i1 || i>i2)
			exit ("index i out of range");
		if (j < j1 || j > j2)
			exit ("index j out of range");
		return data[m0 + i*mi + j*mj];
	}
	/**
	 * Get an array value. The dimension is not checked.
	 * @param i i index of the value
	 * @param j j index of the value
	 * @param k k index of the value
	 * @return value of the given array at index i, j, k
	 * @throws Exception i, j or k is out of range
	 */
	public float value (int i, int j, int k) throws Exception {
		// As in setValue, only k = 0 passes for fewer than three dimensions.
		if (i < i1 || i >i2)
			exit ("index i out of range");
		if (j < j1 || j > j2)
			exit ("index j out of range");
		if (k < k1 || k> k2)
			exit ("index k out of range");
		return data[m0 + i*mi + j*mj + k* mk];
	}

	private void exit (String s) throws Exception {
		throw new Exception ("*** error in array "+name+"\n"+s);
	}

	/**
	 * Get the header attributes of the array.
	 * @return one line per attribute, name and values separated by tabulators
	 */
	@Override
	public String toString () {
		StringBuilder b = new StringBuilder ();
		// HashMap order is unspecified, so header lines come out in no fixed order.
		Set<String> enm = values.keySet ();
		String key = "";
		try {
			for (String s : enm) {
				key = s;
				String [] ss = values.get (key);
				b.append(key).append("\t");
				for ( int i = 0; i<ss.length; i++) {
					b.append(ss[i]).append("\t");
				}
				b.append("\n");
			}
		} catch (Exception e) {
			System.out.println("key="+key);
			e.printStackTrace(System.out);
		}
		return b.toString ();
	}

	/**
	 * @return mininum value of entire array
	 * @throws Exception
	 */
	public float getMinimum () throws Exception {
		// Works only for 2-d arrays: a 1-d array throws at getLowerBound(1) and a 3-d array at
		// value(i, j). If no value compares below it, the result is Float.MAX_VALUE.
		int ii1 = getLowerBound (0);
		int jj1 = getLowerBound (1);
		int ii2 = getUpperBound (0);
		int jj2 = getUpperBound (1);
		float min = Float.MAX_VALUE;
		for (int i = ii1; i<=ii2; i++)
			for (int j = jj1; j<=jj2; j++) {
				float d = value (i, j);
				if (d < min)
					min = d;
			}
		return min;
	}

	/**
	 * @return maximum value in entire array
	 * @throws Exception
	 */
	public float getMaximum () throws Exception {
		// Same limits as getMinimum; -Float.MAX_VALUE is returned if no value compares above it.
		int ii1 = getLowerBound (0);
		int jj1 = getLowerBound (1);
		int ii2 = getUpperBound (0);
		int jj2 = getUpperBound (1);
		float max = - Float.MAX_VALUE;
		for (int i = ii1; i<=ii2; i++)
			for (int j = jj1; j<=jj2; j++) {
				float d = value (i, j);
				if (d > max)
					max = d;
			}
		return max;
	}

	/**
	 * @return the header values
	 */
	public HashMap<String, String[]> getTable () {
		return values;
	}

	/**
	 * adds a list of values to the header
	 * @param m list of values to add
	 */
	public void setTable (Map<String, String[]> m) {
		if (values == null)
			values = new HashMap<String, String[]> ();
		values.putAll (m);
	}

	/**
	 * adds a key-value pair to the A2K array
	 * @param key attribute name
	 * @param value attribute value as <code>String</code>
	 */
	public void put (String key, String value) {
		values.put (key, new String [] {value});
	}

	/** 
	 * adds a key-value pair to the A2K array
	 * @param key attribute name
	 * @param value attribute value
	 */
	public void put (String key, String [] value) {
		values.put (key, value);
	}

	/**
	 * Writes the header and data of the array in a file.
	 * @param file name of the file where the information should be written
	 * @throws Exception
	 */
	public void save (String file) throws Exception {
		if (DEBUG)
			System.out.println("writing " + file);
		if (values == null)
			values = new HashMap <String, String []> ();
		StringBuilder sb = new StringBuilder();
		String s = null;
		// dims, lowb, hghb and mode in the header are overwritten from the current array.
		put ("dims", dims + "");
		for (int i = 0; i < dims; i++)
		{
			if (i > 0)
				sb.append('\t');
			sb.append(lowBound[i]);
		}
		put ("lowb", sb.toString().split("\t"));
		sb.setLength(0);
		for (int i = 0; i < dims; i++) {
			if (i > 0)
				sb.append('\t');
			sb.append(hghBound[i]);
		}
		put ("hghb", sb.toString().split("\t"));
		sb.setLength(0);
		// Quoted so that getString reads it back as text.
		put ("mode", "\"text\"");
		// Only a 2-d array whose sequ is exactly i+,j+ keeps it. Every other array is written as
		// k+,j-,i+ (3-d), j-,i+ (2-d) or i+ (1-d), and an existing axes entry is replaced to match.
		String sequ = getString ("sequ");
		if (dims != 2)
			sequ = null;
		if (sequ != null && ! sequ.equals ("i+,j+"))
			sequ = null;
		String axes = getString ("axes");
		if (sequ == null) {
			if (dims == 3) {
				put ("sequ", "\"k+,j-,i+\"");
				if (axes != null)
					put ("axes", "\"xyz\"");
			}
			else {
				if (axes != null)
					put ("axes", "\"xy\"");
				put ("sequ", dims == 1? "\"i+\"" : "\"j-,i+\"");
			}
		}
		if (!file.endsWith(".dmna"))
			file = file + ".dmna";
		// The format is required. Its coefficient, or a factor attribute as on read, sets fact, and
		// values are multiplied by it on write, the inverse of the division on read.
		String form = getString ("form|format");
		if (form == null)
			throw new Exception ("*** no data format");
		LFormat lf = new LFormat (form);
		fact = (float) lf.factor;
		double [] dd = getDoubles ("faktor|factor|fact");
		if (dd != null && dd.length > 0)
			fact = (float) dd[0];
		if (fact <= 0)
			fact = 1;
		// Each value is preceded by a tab.
		String of = "\t" + lf.pformat;
		String locl = getString ("locl");
		boolean german = false;
		if (locl != null) {
			if (locl.equalsIgnoreCase("german") || locl.equalsIgnoreCase("de"))
				german = true;
		}
		BufferedWriter bw = new BufferedWriter (new FileWriter(file));
		try {

			//writing the header
			bw.write(toString ());
			bw.write("*\n");

			// This loop order must match the sequ written above: k outermost, j from high to low, i
			// fastest, with a blank line after each k layer. Loops over unused dimensions run once.
			if (sequ == null) {
				for (int k = k1; k <= k2; k++) {
					for (int j = j2; j >= j1; j--) {
						for (int i = i1; i <= i2; i++) {
							// Locale.UK fixes the decimal point, which is turned into a comma when
							// locl is german or de.
							s = String.format (Locale.UK, of, fact*data [m0 + i*mi + j*mj + k*mk]);
							if (german)
								s = s.replace('.', ',');
							bw.write (s);
						}
						bw.write ("\n");
					}
					bw.write ("\n");
				}
			}
			else {
				// Order i+,j+: one line per i, with j running fastest.
				for (int i = i1; i <= i2; i++) {
					for (int j = j1; j <= j2; j++) {
						s = String.format (Locale.UK, of, fact*data[m0 + i*mi + j*mj]);
						if (german)
							s = s.replace('.', ',');
						bw.write (s);
					}
					bw.write ("\n");
				}
			}

			bw.write("***\n");
		} finally {
			bw.close();
		}
	}

	/**
	 * Splits a format such as %(/10)5.1f into name (the text before %), factor 0.1 and pformat
	 * %5.1f. (*c) gives factor c and (/c) gives 1/c, and a decimal comma in c is accepted. Without
	 * a parenthesis the factor stays 1.
	 */
	private static class LFormat {
		String form;
		String pformat;
		String name;
		double factor = 1.;
		public LFormat (String form) throws Exception {
			this.form = form;
			int i1 = form.indexOf('%');
			name = i1 >0 ? form.substring(0, i1) : "";
			if (form.charAt(i1+1)== '(') { // factor given as (*f) or (/f)
				if (form.charAt(i1+2) != '*' && form.charAt(i1+2) != '/')
					throw new Exception ("invalid format factor!");
				int i2 = form.indexOf (')');
				String t = form.substring(i1+3, i2);
				factor = Double.parseDouble(t.replace(',', '.'));
				if (form.charAt(i1+2)== '/') {
					factor = 1./factor;
				}
				pformat = "%" + form.substring(i2+1);
			}
			else pformat = form.substring(i1);
		}
	}

	/**
	 * tests the program
	 * @param s array which requires 2 elements:
	 * <ul>
	 * <li> path of the folder containing the Lasat array
	 * <li> name of the Lasat array file
	 * </ul>
	 */
	public static void main(String[] s) {
		System.out.println("START");
		DEBUG = true;
		VERBOSE = true;
		int i, j ,k;
		if (s.length < 2) {
			System.out.println("Keine Aufrufparameter angegeben");
			System.exit(0);
		}
		try {

			A2KArray ar = new A2KArray (s[0], s[1]);
			System.out.println("valid="+ar.valid);
			System.out.println(ar.toString());
			if (ar.valid){
				System.out.println("i1="+ar.i1+", i2="+ar.i2);
				System.out.println("j1="+ar.j1+", j2="+ar.j2);
				System.out.println("k1="+ar.k1+", k2="+ar.k2);
				for (i=ar.i1; i<=ar.i2; i++) {
					for (j=ar.j1; j<=ar.j2; j++) {
						for (k = ar.k1; k<=ar.k2; k++) {
							float f = ar.value(i, j, k);
							System.out.println("("+i+","+j+","+k+") "+f);						
						}
					}
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace(System.out);
		}
		System.out.println("finished");
		System.exit(0);
	}
}
