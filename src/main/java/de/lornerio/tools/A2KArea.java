package de.lornerio.tools;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

/**
Auswertegebiet für AUSTAL
<p>
A2KArea liest die Geruchsstundenhäufigkeiten (odor-j00z*.dmna) und
optional deren Streuungen (odor-j00s*.dmna) aus dem Arbeitsverzeichnis
von AUSTAL ein und rechnet sie auf ein reguläres Netz von
Beurteilungsflächen um. Bei geschachtelten Netzen wird jeweils das
feinste Netz verwendet. Gebäudezellen (volout*.dmna) werden
berücksichtigt, falls vorhanden.
*/


public class A2KArea
{
//---------------------------------------------------------- Konstanten:
protected static boolean DEBUG=false;
protected static String version="1.3.7";

//----------------------------------------------------- Membervariable:
protected boolean bedge;  // zwei äußerste Ringe werden nicht verwendet
protected String sWork;   // Arbeitsverzeichnis
protected File dirWork;   // File-Objekt für dieses
protected float x0;       // Koordinaten des Gebietszentrums
protected float y0;       // Koordinaten des Gebietszentrums
protected float dd;       // Maschenweite
protected float rr;       // Gebietsradius
protected int nx;         // Anzahl x-Intervalle
protected int ny;         // Anzahl y-Intervalle
protected float xmin,ymin;// Koordinaten unten links
protected AValue[] lstAValue;  // Liste der Geruchswerte

protected A2KArray aaFrq,aaSct;   // Array der Geruchszahlen und Streuungen
protected HashMap<String,String[]> table;  // DMNA-File-Tabelle
protected double[] dg;    // Maschenweite des jeweiligen Netzes
protected double[] xgmin; // untere und obere x-Grenze
protected double[] xgmax; //  des jeweiligen Netzes
protected double[] ygmin; // untere und obere y-Grenze
protected double[] ygmax; //  des jeweiligen Netzes
private String sName;     // z.B. "odor"

//------------------------------------------------------- Konstruktoren:
public A2KArea(String work)
{
  this(work,null,null,false);
}


public A2KArea(String work, String type, String name, boolean edge)
{
  sWork=work;
  xmin=0;ymin=0;
  dd=250;
  nx=10;ny=10;
  rr=Math.max(nx*dd/2,ny*dd/2);
  dirWork=new File(sWork);
  // A path that is not a readable directory leaves dirWork null, and makeAList then reports an
  // error.
  if (!dirWork.isDirectory()||!dirWork.canRead()) dirWork=null;
  if (name == null) {
    sName=(type==null? "odor":"odor_"+type);
  } else {
    sName=name;
  }
  bedge=edge;
}


/** Festlegung der Gebietsgrenzen für ein regelmäßiges Netz.    
 * @param x0 x-Koordinate des Mittelpunktes
 * @param y0 y-Koordinate des Mittelpunktes
 * @param dd Maschenweite des Netzes
 * @param rr Radius des Netzes
 */
public void setGrid(float x0,float y0, float dd, float rr)
{
  this.x0=x0;this.y0=y0;this.dd=dd;this.rr=rr;
  // The square covers the circle: rr=600 and dd=250 give ceil(4.8)=5 intervals, a width of 1250 m
  // and xmin=x0-625.
  nx=(int)Math.ceil(2*rr/dd);
  ny=nx;
  xmin=x0-nx*dd/2;ymin=y0-ny*dd/2;
}

/** Festlegung der Gebietsgrenzen für ein rechteckiges Netz.
 * @param xmin x-Koordinate der linken Untergrenze
 * @param ymin y-Koordinate der linken Untergrenze
 * @param dd Maschenweite des Netzes
 * @param nx Netzbreite in Intervallen
 * @param ny Netzhöhe in Intervallen
 */
public void setGrid(float xmin, float ymin, float dd, int nx, int ny)
{
  this.xmin=xmin;this.ymin=ymin;this.dd=dd;
  this.nx=nx;this.ny=ny;
  // The radius is half the longer side and is only used as a default.
  rr=Math.max(nx*dd/2,ny*dd/2);
}

/** Verzeichnis von AUSTAL abfragen.    
 * @return Verzeichnis der AUSTAL-Ergebnisse.
 */
public File getWork()
  { return dirWork; }

/** Erzeugung einer Liste von Geruchshäufigkeiten.
 * @return Fehlermeldung (null, falls erfolgreich)
 */
public String makeAList()
{
  String msg=null;
  String fn=null;
  if (dirWork==null) return "*** no work directory";
  // Liste bestimmen und Gebietsgrenzen merken:
  ArrayList<AValue> vv=new ArrayList<AValue>();

  String[] flist=dirWork.list(new FilenameFilter()
    { public boolean accept(File dir,String name)
        { return name.matches(sName+"-j00z[0-9]*\\.dmna"); }});
  int nn=flist.length;
  if (nn==0) return "*** no odor files";
  String d2="%02d";
  HashSet<String> set=new HashSet<String>();
  for (int n=0;n<nn;n++) set.add(flist[n]);
  // Without an unnumbered file the grids must be numbered 01..nn without gaps; the loop below
  // checks every number.
  boolean nested=!set.contains(sName+"-j00z.dmna");
  if (!nested && nn>1) return "*** mixed results for simple and nested grids!";
  for (int n=0;n<nn;n++) {
    String xtn=(nested? String.format(d2,n+1):"")+".dmna";
    fn=sName+"-j00z"+xtn;
    if (!set.contains(fn)) return "*** file \""+fn+"\" not found";
  }
  dg=new double[nn];xgmin=new double[nn];xgmax=new double[nn];
  ygmin=new double[nn];ygmax=new double[nn];
  try{
    int skip=(bedge? 2:0);
    for (int n=0;n<nn;n++) {
      int nt=0;
      String xtn=(nested? String.format(d2,n+1):"")+".dmna";
      fn=sName+"-j00z"+xtn;
      A2KArray ah=new A2KArray(dirWork.getPath(),fn);
      if (!ah.valid) return "*** invalid: "+fn;
      // The header table is taken only from the first file read and is reused for the output
      // files.
      if (table==null) {
        table=new HashMap<String,String[]>(ah.getTable());
      }
      if (ah.getDims()!=3) return "*** invalid structure: "+fn;
      String gn=sName+"-j00s"+xtn;
      A2KArray as=null;
     
      if (new File(dirWork,gn).exists()) {
        as=new A2KArray(dirWork.getPath(),gn);
        if (!as.valid) return "*** invalid: "+gn;
        if (as.getDims()!=3) return "*** invalid structure: "+gn;
      }

      A2KArray ab=null;
      // Gebäudezellen ohne Netzschachtelung stehen in volout00.dmna.
      gn="volout"+(nested? "":"00")+xtn;
      File fvolout=new File(dirWork,gn);
      if (fvolout.exists()) {
        ab=new A2KArray(dirWork.getPath(),gn);
        if (!ab.valid) return "*** invalid: "+gn;
        if (ab.getDims()!=3) return "*** invalid structure: "+gn;
        System.out.printf("%s gelesen.\n",fvolout.getName());
      }

      int[] hghb=ah.getUpperBounds();
      int nnx=hghb[0]; int nny=hghb[1];
      double ddd=ah.getDouble("delt|delta");
      if (ab != null) {
        double ab_dd=ab.getDouble("delt|delta");
        // The building mesh width must equal the odor mesh width exactly, because both are indexed
        // with the same i,j.
        if (ab_dd != ddd)
          return String.format("*** invalid mesh width in %s: expected %1.1f, found %1.1f",
                               fvolout.getName(),ddd,ab_dd);
      }
      double dh=ddd/2.;
      dg[n]=ddd;
      xgmin[n]=ah.getDouble("xmin");xgmax[n]=xgmin[n]+nnx*ddd;
      ygmin[n]=ah.getDouble("ymin");ygmax[n]=ygmin[n]+nny*ddd;
      if (DEBUG) System.out.println("n="+n+", xmin="+xgmin[n]+", ymin="+ygmin[n]
        +", dd="+ddd+", nx="+nnx+", nny="+nny);
      // With -e the two outermost rings are dropped, so the bounds shrink by 2 meshes on each
      // side. For example, with nnx=100 and ddd=16, xgmin moves up by 32 and xgmax ends 32 short
      // of the full width.
      if (skip != 0) {
        xgmin[n] = ah.getDouble("xmin") + skip * ddd;
        xgmax[n] = xgmin[n] + nnx * ddd - 2 * skip * ddd;
        ygmin[n] = ah.getDouble("ymin") + skip * ddd;
        ygmax[n] = ygmin[n] + nny * ddd - 2 * skip * ddd;
        if (DEBUG) System.out.println("n=" + n + ", xmin=" + xgmin[n]
          + ", ymin=" + ygmin[n]);
      }

      for (int i=1+skip;i<=nnx-skip;i++) {
        // i=1+skip maps to the shifted xgmin, so x is the lower-left corner of tile i.
        double x=xgmin[n]+(i-1-skip)*ddd;
        double xh=x+dh;
        for (int j=1+skip;j<=nny-skip;j++) {
          double y=ygmin[n]+(j-1-skip)*ddd;
          double yh=y+dh;
          // Maschen, die schon vom feineren Netz abgedeckt sind, überspringen
          if (n>0 && xh>xgmin[n-1] && xh<xgmax[n-1] && yh>ygmin[n-1] && yh<ygmax[n-1]) continue;
          // Only layer index 1 is read.
          double vh=ah.value(i,j,1);
          double sh=(as!=null? as.value(i,j,1):0.);
          // Building tiles get -1 for value and spread; makeArray treats any negative value as a
          // building.
          if (ab != null && ab.value(i,j,1) > 0.f) {
            vh=-1.;
            sh=-1.;
          }
          AValue av=new AValue(x,y,ddd,vh,sh);
          vv.add(av);
          nt++;
        }
      }
      if (DEBUG) System.out.println(nt+" tiles from grid "+(n+1));
    }
    lstAValue=vv.toArray(new AValue[0]);
  }
  catch (Exception e) { e.printStackTrace(System.out);msg=(e.getMessage()!=null)? e.getMessage() : e.toString(); }
  return msg;
}


/** Liste der Geruchswerte nach Durchführung von makeAList.    
 * @return Liste der AValue-Objekte.
 */
public AValue[] getAList()
  { return lstAValue; }
  
  
/** Erzeugung der 2D-Arrays für Geruchshäufigkeit und Streuung.    
 * @return Fehlermeldung (null, falls erfolgreich)
 */
public String makeArray()
{
  String msg=null;
  // makeAList is run only if it has not run yet.
  if (lstAValue==null) msg=makeAList();
  if (msg != null) return msg;

  try {
    int nn=lstAValue.length;
    if (DEBUG) System.out.println(nn+" entries");
    aaFrq=new A2KArray(1,nx,1,ny);
    aaSct=new A2KArray(1,nx,1,ny);
    for (int i=1;i<=nx;i++) {
      double x1=xmin+i*dd;   // rechter Rand der Masche [i,j]
      double xx0=x1-dd;      // linker Rand der Masche [i,j]
      for (int j=1;j<=ny;j++) {
        double y1=ymin+j*dd;
        double yy0=y1-dd;
        double h=0,s=0,w=0,u=0;
        for (int n=0;n<nn;n++) {
          AValue av=lstAValue[n];
          double dx=getOverlap(xx0,x1,av.x,av.x+av.d);
          if (dx <= 0.) continue;
          double dy=getOverlap(yy0,y1,av.y,av.y+av.d);
          if (dy <= 0.) continue;
          double a=dx*dy;
          if (av.h < 0.) {
            u += a;
          } else {
            h+=a*av.h;
            // Spreads are combined as an area-weighted mean of variances, and the square root is
            // taken only when storing.
            s+=a*av.s*av.s;
            w+=a;
          }
        }
        // Raster cell and model tiles must cover each other within 1 %: building tiles (u) count
        // as covered but are kept out of the average. With dd=250 the cell area is 62500, so w+u
        // must lie between 61875 and 63125.
        if ((w + u) / (dd * dd) < 0.99) {
          if (DEBUG) System.out.println("i="+i+", j="+j
                                        +", w="+w+", dd="+dd);
          return "*** no complete overlap";
        }
        if ((w + u) / (dd * dd) > 1.01) return "*** overlap error";
        // If a cell lies entirely in buildings, w is 0 and h and s stay 0.
        if (w>0){
          h/=w;
          s/=w;
        }
        aaFrq.setValue(i,j,(float)h);
        aaSct.setValue(i,j,(float)Math.sqrt(s));
      }
    }
  } catch (Exception e) { e.printStackTrace(System.out);msg=(e.getMessage()!=null)? e.getMessage() : e.toString(); }
  return msg;
}

private void putl(String key,double value)
{
  // Without a "locl" entry the C convention (decimal point) applies.
  String[] ss=table.get("locl");
  String locl=(ss==null? "C":ss[0]);
  String v=""+value;
  // For a German locale, with or without quotes, the decimal point becomes a comma.
  if (locl.equalsIgnoreCase("german") || locl.equalsIgnoreCase("\"german\"")
    || locl.equalsIgnoreCase("de") || locl.equalsIgnoreCase("\"de\""))
    v=v.replace('.',',');
  table.put(key,new String[] { v });
}  
  
/** Speichern der DMNA- Dateien mit den 2D-Arrays.    
 * @param file Dateiname der DMNA-Datei (ohne z.dmna- bzw. s.dmna-Endung)
 * @param verbose true: Meldungen werden ausgegeben
 * @return Fehlermeldung (null, falls erfolgreich)
 */
public String save(String file,boolean verbose)
{
  String msg=null;

  try {
    // Old mesh-width keys are removed so that only "delta" describes the new grid. The table must
    // already be filled by makeAList.
    table.remove("dd");
    table.remove("delt");
    putl("delta",dd);
    putl("xmin",xmin);
    putl("ymin",ymin);
    aaFrq.setTable(table);aaSct.setTable(table);
    aaFrq.save(file+"z.dmna");
    if (verbose) System.out.println(file+"z.dmna gespeichert.");
    aaSct.save(file+"s.dmna");
    if (verbose) System.out.println(file+"s.dmna gespeichert.");
  } catch (Exception e) { e.printStackTrace(System.out);msg="*** error saving "+file; }
  return msg;
}  
  

/** Bestimmung des Ausdehnungs-Anteils einer Masche in einer Richtung.
 * @param x0 linker bzw. unterer Rand des Rasters (Beurteilungsfläche)
 * @param x1 rechter bzw. oberer Rand des Rasters
 * @param a linker bzw. unterer Rand der Masche (Modellfläche)
 * @param b rechter bzw. oberer Rand der Masche (Modellfläche)
 * @return Länge des Ausdehnungs-Anteils
 */
public static double getOverlap(double x0,double x1,double a,double b)
{
  double d=0;
  // Tiles that only touch the cell edge yield 0. For example, cell [0,250] and tile [200,300] give
  // 50.
  if (a>x1 || b<x0) return 0;
  if (a < x0) {
    if (b>x1) d = x1 - x0;
    else      d = b - x0;
  }
  else {
    if (b>x1) d = x1 - a;
    else      d = b - a;
  }
  return d;
} 
  
//--------------------------------------------- eingebettete Klassen --:  
/** Werte im Auswertefeld. */
public static class AValue
{
  double x;
  double y;
  double d;
  double h;
  double s;
  
  /** Konstruktor. */
  public AValue(double x,double y,double d,double h, double s)
    { this.x=x;this.y=y;this.d=d;this.h=h;this.s=s; }
}  

//-------------------------------------------------------------- Main --:
public static void help() {
System.out.print(
"A2KArea "+version+" - Umrechnung von Geruchsstundenhaeufigkeiten\n"+
"auf ein regulaeres Netz von Beurteilungsflaechen.\n"+
"\n"+
"Aufruf: java -jar A2KArea.jar <Verzeichnis> <Optionen ...>\n"+
"Verzeichnis: Arbeitsverzeichnis von AUSTAL mit odor-Dateien\n"+
"Parameter:   -d<D> Maschenweite des neuen Netzes (m)\n"+
"Bei Vorgabe eines kreisfoermigen Auswertegebietes:\n"+
"             -r<R> Ausdehnung (Radius) des neuen Netzes (m)\n"+
"             -x<X> x-Koordinate des Netz-Mittelpunktes (relativ, m)\n"+
"             -y<Y> y-Koordinate des Netz-Mittelpunktes (relativ, m)\n"+
"\n"+
"Bei Vorgabe eines rechteckigen Auswertegebietes:\n"+
"             -n<Nx>,<Ny> Anzahl der Intervalle in x- und y-Richtung\n"+
"             -x<X> x-Koordinate des linken Netz-Randes (relativ, m)\n"+
"             -y<Y> y-Koordinate des unteren Netz-Randes (relativ, m)\n"+
"\n"+
"Optional:    -e    Zwei aeusserste Maschen nicht beruecksichtigen\n"+
"             -N<Name> Expliziter Substanzname\n"+
"             -t<Typ>  Kennzeichen der Geruchsart (z.B. -tmod)\n"+
"\n"+
"Gebaeudezellen werden beruecksichtigt, wenn die Datei(en)\n"+
"volout<nn>.dmna im Arbeitsverzeichnis gefunden werden. Dabei\n"+
"muss <nn> der AUSTAL-Konvention entsprechen (00 ohne Netzschachtelung,\n"+
"01 und 02 bei zwei geschachtelten Netzen mit dem feinsten Netz 01, usw.)\n"+
"\n"+
"Die Namen der Ergebnis-Dateien sind:\n"+
"\"odor[_<type>]-d<D>r<R>x<X>y<Y>-z.dmna\" fuer die Geruchsstundenhaeufigkeit\n"+
"\"odor[_<type>]-d<D>r<R>x<X>y<Y>-s.dmna\" fuer deren Streuung.\n"+
"\n"+
"beziehungsweise bei einem rechteckigen Auswertegebiet:\n"+
"\"odor[_<type>]-d<D>x<X>n<Nx>y<Y>n<Ny>-z.dmna\" fuer die Geruchsstundenhaeufigkeit\n"+
"\"odor[_<type>]-d<D>x<X>n<Nx>y<Y>n<Ny>-s.dmna\" fuer deren Streuung.\n"+
"\n"+
""
);
System.exit(0);
}



public static void main(String[] args)
{
  // help always ends the program with exit code 0.
  if (args.length==0) help();
  // Defaults are a mesh width of 250 m and a radius of 600 m around the origin.
  float x=0,y=0,d=250,r=600;
  int nx=0,ny=0;
  String work=null;
  String msg=null;
  String s=null;
  String type=null, name=null;
  boolean edge=false;
  try {
    System.out.println("A2KArea "+version);
    for (String arg:args) {
      s=arg;
      if (s.isEmpty() || s.equals("-")) continue;
      if (s.charAt(0)=='-') {
        switch (s.charAt(1)) {
          case('N'): name=s.substring(2); break;
          case('t'): type=s.substring(2); break;
          case('e'): edge=true; break;
          case('d'): d=A2KArray.makeFloat(s.substring(2));
                     if (Float.isNaN(d)) throw new Exception();
                     if (d<=0) throw new Exception();
                     break;
          case('r'): r=A2KArray.makeFloat(s.substring(2));
                     if (Float.isNaN(r)) throw new Exception();
                     if (r<=0) throw new Exception();
                     break;
          case('x'): x=A2KArray.makeFloat(s.substring(2));
                     if (Float.isNaN(x)) throw new Exception();
                     break;
          case('y'): y=A2KArray.makeFloat(s.substring(2));
                     if (Float.isNaN(y)) throw new Exception();
                     break;
          case('n'): String[] ss=s.substring(2).split(",");
                     if (ss.length != 2) throw new Exception();
                     nx=Integer.parseInt(ss[0]);
                     ny=Integer.parseInt(ss[1]);
                     if (nx <= 0 || ny <= 0) throw new Exception();
                     // -n switches to a rectangular area by setting r=0; a later -r switches back
                     // to the circular one.
                     r=0;
                     break;
          case('h'): help(); break;
          default: throw new Exception();
        }
      } else {
        // s is cleared so that a later error is not blamed on the directory argument.
        work=s;s=null;
        File f=new File(work);
        if (!f.isDirectory()) {
          System.out.println("*** \""+work+"\" ist kein Verzeichnis");
          System.exit(2);
        }
      }
    }
   } catch (Exception e) {
    if (s != null) System.out.println("*** Fehler bei der Verarbeitung der Option \""+s+"\"");
    // Exit code 1 means an option error, 2 means the argument is not a directory and 3 means no
    // directory was given.
    System.exit(1);
  }
  try {
    if (work==null) { System.out.println("*** Es ist kein Arbeitsverzeichnis angegeben!"); System.exit(3);}
    A2KArea aa=new A2KArea(work,type,name,edge);
    if (r>0) aa.setGrid(x,y,d,r);
    else aa.setGrid(x,y,d,nx,ny);
    msg=aa.makeAList();
    if (msg==null) {
      msg=aa.makeArray();
      if (msg==null) {
        // Values are truncated to int in the file name, so -d12.5 yields "d12".
        String fn=work+"/"+aa.sName+"-d"+(int)d;
        if (r>0) fn+="r"+(int)r+"x"+(int)x+"y"+(int)y+"-";
        else fn+="x"+(int)x+"n"+nx+"y"+(int)y+"n"+ny+"-";
        msg=aa.save(fn,true);
      }
    }
  } catch (Exception e) { e.printStackTrace(System.out); }
  if (msg != null) System.out.println(msg);
  else System.out.println("fertig.");
}  

}
