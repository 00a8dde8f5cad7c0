/*
 * Tests A2KArea end to end on a copy of the stub files. Most tests copy the odor-j00* and volout*
 * files from stubs/austal into a per-test temp directory with stub, run A2KArea.main in-process
 * through area with stdout captured, then read the written -z and -s .dmna results back through
 * result. Expected -z values are area-weighted means of source cells, and expected -s values are
 * the square root of the weighted mean of squares. helpAndErrors also starts separate JVMs through
 * java so exit codes can be checked, and overlap calls the interval helper directly.
 */
package de.lornerio.tools;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Die Aufgaben von A2KArea, gerechnet auf einer Kopie von stubs/austal. */
public class A2KAreaTest
{
/**
 * JUnit injects a fresh directory for each test method, so tests never see each other's output.
 */
@TempDir Path dir;

/** Kopiert die Eingabedateien aus stubs/austal nach dir. */
static Path stub(Path dir) throws Exception
{
  // Files.list holds an open directory handle, hence try-with-resources.
  try (Stream<Path> files=Files.list(Path.of("stubs/austal"))) {
    // The cast turns the stream's iterator method into an Iterable so for-each can walk it.
    for (Path f:(Iterable<Path>)files::iterator)
      if (f.getFileName().toString().matches("odor-j00.*|volout.*")) Files.copy(f,dir.resolve(f.getFileName()));
  }
  // Returning dir lets callers nest the call, as in area(stub(dir),...).
  return dir;
}

/** Startet A2KArea.main im Prozess und liefert die Ausgabe. */
static String area(Object dir,String... opts)
{
  List<String> args=new ArrayList<String>(List.of(dir.toString()));
  args.addAll(List.of(opts));
  // System.out is process-wide; the finally block restores it even when main throws, so later
  // output is not lost.
  PrintStream old=System.out;
  ByteArrayOutputStream out=new ByteArrayOutputStream();
  System.setOut(new PrintStream(out,true));
  try { A2KArea.main(args.toArray(new String[0])); }
  finally { System.setOut(old); }
  return out.toString();
}

/** Startet eine main als eigenen java-Prozess, prüft den Exit-Code und liefert die Ausgabe. */
static String java(int exit,String cls,String... args) throws Exception
{
  // The child JVM gets the same compiled classes by using the code source of A2KArea as its
  // classpath.
  String classes=Path.of(A2KArea.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toString();
  List<String> cmd=new ArrayList<String>(List.of(Path.of(System.getProperty("java.home"),"bin","java").toString(),
    "-cp",classes,"de.lornerio.tools."+cls));
  cmd.addAll(List.of(args));
  // Merging stderr into stdout lets callers match messages from either stream. The output is fully
  // read before waitFor, so a full pipe cannot block the child.
  Process p=new ProcessBuilder(cmd).redirectErrorStream(true).start();
  String out=new String(p.getInputStream().readAllBytes());
  // The captured output doubles as the failure message.
  assertEquals(exit,p.waitFor(),out);
  return out;
}

private A2KArray result(String file)
{
  A2KArray a=new A2KArray(dir.toString(),file);
  assertTrue(a.valid,a.message);
  return a;
}

@Test
public void circularAreaOverNestedGrids() throws Exception
{
  // The file name encodes the options. The origin is the centre minus the radius: xmin 50-300=-250
  // and ymin 0-300=-300. The 600 m span gives 6 cells of 100 m per axis.
  assertTrue(area(stub(dir),"-d100","-r300","-x50").endsWith("fertig.\n"));
  A2KArray z=result("odor-d100r300x50y0-z.dmna");
  A2KArray s=result("odor-d100r300x50y0-s.dmna");
  assertEquals(-250,z.getDouble("xmin"));
  assertEquals(-300,z.getDouble("ymin"));
  assertEquals(100,z.getDouble("delta"));
  assertArrayEquals(new int[] {6,6},z.getUpperBounds());
  // x -250..-150, y -200..-100: halb Masche (2,3) von Netz 02, je ein Viertel (1,1) und (1,2) von Netz 01
  assertEquals(0.5*0.017+0.25*0.011+0.25*0.021,z.value(1,2),1e-5);
  // The spread tolerance is looser than the mean tolerance.
  assertEquals(Math.sqrt(0.5*0.005*0.005+0.25*0.0005*0.0005+0.25*0.001*0.001),s.value(1,2),5e-5);
  // x -50..50, y -100..0: Maschen (4..5,3..4) von Netz 01
  assertEquals((0.034+0.035+0.044+0.045)/4,z.value(3,3),1e-5);
}

@Test
public void rectangularArea() throws Exception
{
  // With -n3,2 the area is 3 by 2 cells anchored at -x and -y, so no centre or radius appears in
  // the name.
  assertTrue(area(stub(dir),"-d100","-n3,2","-x-200","-y-100").endsWith("fertig.\n"));
  A2KArray z=result("odor-d100x-200n3y-100n2-z.dmna");
  assertTrue(Files.exists(dir.resolve("odor-d100x-200n3y-100n2-s.dmna")));
  assertArrayEquals(new int[] {3,2},z.getUpperBounds());
  assertEquals(-200,z.getDouble("xmin"));
  assertEquals(-100,z.getDouble("ymin"));
  assertEquals((0.031+0.032+0.041+0.042)/4,z.value(1,1),1e-5);
  assertEquals((0.053+0.054+0.063+0.064)/4,z.value(2,2),1e-5);
}

@Test
public void buildings() throws Exception
{
  String out=area(stub(dir),"-d100","-r200");
  assertTrue(out.contains("volout01.dmna gelesen."),out);
  A2KArray z=result("odor-d100r200x0y0-z.dmna");
  A2KArray s=result("odor-d100r200x0y0-s.dmna");
  // Masche (3,3) liegt ganz in Gebäuden, in (4,1) fehlt die Gebäudemasche (7,2).
  assertEquals(0,z.value(3,3));
  assertEquals(0,s.value(3,3));
  // Only three source values are averaged, so the building cell is left out of both the mean and
  // the divisor.
  assertEquals((0.017+0.018+0.028)/3,z.value(4,1),1e-5);
  assertEquals(Math.sqrt((0.0035*0.0035+0.004*0.004+0.008*0.008)/3),s.value(4,1),5e-5);

  // An unnumbered odor-j00z with volout00 is the single-grid layout; buildings still zero cell
  // (3,3).
  Path simple=Files.createDirectory(dir.resolve("simple"));
  Files.copy(dir.resolve("odor-j00z01.dmna"),simple.resolve("odor-j00z.dmna"));
  Files.copy(dir.resolve("volout01.dmna"),simple.resolve("volout00.dmna"));
  assertTrue(area(simple,"-d100","-r200").contains("volout00.dmna gelesen."));
  assertEquals(0,new A2KArray(simple.toString(),"odor-d100r200x0y0-z.dmna").value(3,3));

  Path v=dir.resolve("volout01.dmna");
  // A building file whose delta no longer matches the grid is reported rather than used.
  Files.writeString(v,Files.readString(v).replace("delta\t50.0","delta\t25.0"));
  assertTrue(area(dir,"-d100","-r200").contains("*** invalid mesh width in volout01.dmna"));
}

@Test
public void options() throws Exception
{
  area(stub(dir),"-d100","-r200","-e");
  // Ohne die zwei äußersten Ringe deckt Netz 01 nur -100..100 ab, Masche (1,1) kommt aus Netz 02.
  assertEquals(0.018,result("odor-d100r200x0y0-z.dmna").value(1,1),1e-5);

  // After the rename the default name finds nothing, -tmod finds the files, and -N sets the name
  // directly.
  for (String n:new String[] {"z01","s01","z02","s02"})
    Files.move(dir.resolve("odor-j00"+n+".dmna"),dir.resolve("odor_mod-j00"+n+".dmna"));
  assertTrue(area(dir,"-d100","-r200").contains("*** no odor files"));
  area(dir,"-tmod","-d100","-r200");
  assertEquals(0.0165,result("odor_mod-d100r200x0y0-z.dmna").value(1,1),1e-5);
  assertTrue(Files.exists(dir.resolve("odor_mod-d100r200x0y0-s.dmna")));
  area(dir,"-Nodor_mod","-d200","-r200");
  // 400 m at -d200 gives 2 cells.
  assertEquals(2,result("odor_mod-d200r200x0y0-z.dmna").getUpperBounds()[0]);
}

@Test
public void helpAndErrors() throws Exception
{
  // Exit codes are 0 for help, 1 for a bad option, 2 for a non-directory and 3 for no working
  // directory. A directory without odor files still exits with 0.
  assertTrue(java(0,"A2KArea").contains("Aufruf: java -jar A2KArea.jar"));
  assertTrue(java(0,"A2KArea","-h").contains("-n<Nx>,<Ny>"));
  assertTrue(java(1,"A2KArea","-q").contains("Option \"-q\""));
  assertTrue(java(1,"A2KArea",dir.toString(),"-dx").contains("Option \"-dx\""));
  Files.writeString(dir.resolve("datei"),"");
  assertTrue(java(2,"A2KArea",dir.resolve("datei").toString()).contains("ist kein Verzeichnis"));
  assertTrue(java(3,"A2KArea","-d100").contains("Es ist kein Arbeitsverzeichnis angegeben"));
  assertTrue(java(0,"A2KArea",".","-d100").contains("*** no odor files"));

  assertTrue(area(dir,"-d100").contains("*** no odor files"));
  stub(Files.createDirectory(dir.resolve("austal")));
  Path austal=dir.resolve("austal");
  // A radius of 500 reaches beyond the stub grids.
  assertTrue(area(austal,"-d100","-r500").contains("*** no complete overlap"));
  Files.copy(austal.resolve("odor-j00z01.dmna"),austal.resolve("odor-j00z.dmna"));
  // An unnumbered file next to numbered ones is rejected.
  assertTrue(area(austal).contains("*** mixed results for simple and nested grids!"));
  Files.delete(austal.resolve("odor-j00z.dmna"));
  // A gap in the grid numbering makes the missing number fail.
  Files.move(austal.resolve("odor-j00z02.dmna"),austal.resolve("odor-j00z03.dmna"));
  assertTrue(area(austal).contains("*** file \"odor-j00z02.dmna\" not found"));
}

@Test
public void overlap()
{
  // getOverlap returns the length of the intersection of two intervals. It is zero when they are
  // apart or only touch.
  assertEquals(0,A2KArea.getOverlap(0,250,300,400));   // rechts daneben
  assertEquals(0,A2KArea.getOverlap(0,250,-100,-50));  // links daneben
  assertEquals(0,A2KArea.getOverlap(0,250,250,300));   // berührt nur
  assertEquals(50,A2KArea.getOverlap(0,250,200,300));  // ragt rechts hinaus
  assertEquals(30,A2KArea.getOverlap(0,250,-20,30));   // ragt links hinaus
  assertEquals(100,A2KArea.getOverlap(0,250,50,150));  // liegt innen
  assertEquals(250,A2KArea.getOverlap(0,250,-10,300)); // überdeckt
}
}
