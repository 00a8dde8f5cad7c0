/*
 * Tests A2KArray's reading and writing of DMNA text files. read writes a header, a "*" line, the
 * data and a closing "***", then parses the result. The tests cover index order from sequ, scale
 * factors in form, german decimal commas, rejected headers, and save/read round trips. listsFile
 * runs A2KArray.main in its own JVM through A2KAreaTest.java.
 */
package de.lornerio.tools;

import static de.lornerio.tools.A2KAreaTest.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Das Lesen und Schreiben des DMNA-Formats. */
public class A2KArrayTest
{
@TempDir Path dir;

/** Schreibt a.dmna aus Kopf und Werten und liest sie ein. */
private A2KArray read(String header,String data) throws Exception
{
  Files.writeString(dir.resolve("a.dmna"),header+"\n*\n"+data+"\n***\n");
  return new A2KArray(dir.toString(),"a.dmna");
}

@Test
public void listsFile() throws Exception
{
  String out=java(0,"A2KArray","stubs/austal","odor-j00z01.dmna");
  assertTrue(out.contains("valid=true"),out);
  assertTrue(out.contains("delta\t50.0"),out);
  assertTrue(out.contains("(1,1,1) 0.011"),out);
  assertTrue(out.contains("(8,1,1) 0.018"),out);
  // An 8 by 8 grid at k=1 lists 64 values.
  assertEquals(64,out.lines().filter(l -> l.matches("\\(\\d,\\d,1\\) .*")).count());
  assertTrue(java(0,"A2KArray").contains("Keine Aufrufparameter angegeben"));
}

@Test
public void sequences() throws Exception
{
  A2KArray a=read("form %3.0f\ndims 2\nlowb 1 1\nhghb 2 3\nsequ i+,j+","1 2 3\n4 5 6");
  assertTrue(a.valid,a.message);
  assertEquals(3,a.value(1,3));
  assertEquals(4,a.value(2,1));
  a=read("form %3.0f\ndims 2\nlowb 1 1\nhghb 2 3\nsequ j-,i+","1 2\n3 4\n5 6");
  assertEquals(2,a.value(2,3));
  assertEquals(5,a.value(1,1));
  a=read("form %3.0f\ndims 3\nlowb 1 1 1\nhghb 2 2 2\nsequ \"k+,j-,i+\"","1 2\n3 4\n\n5 6\n7 8");
  assertEquals(1,a.value(1,2,1));
  assertEquals(4,a.value(2,1,1));
  assertEquals(7,a.value(1,1,2));
  assertEquals(1,a.getLowerBound(2));
}

@Test
public void factors() throws Exception
{
  String dims="\ndims 1\nlowb 1\nhghb 1";
  // (*100) divides on read, so 250 gives 2.5, and (/10) multiplies, so 5 gives 50. With factor 4
  // the stored 8 reads as 2.
  assertEquals(2.5f,read("form \"%(*100)5.1f\""+dims,"250").value(1));
  assertEquals(50f,read("form \"%(/10)5.1f\""+dims,"5").value(1));
  assertEquals(2f,read("form \"%(*100)5.1f\"\nfactor 4"+dims,"8").value(1));
}

@Test
public void germanDecimals() throws Exception
{
  A2KArray a=read("form %5.1f\nlocl \"german\"\nxmin 1,5\ndims 1\nlowb 1\nhghb 2","1,5 -2,25");
  assertEquals(1.5,a.getDouble("xmin"));
  assertEquals(-2.25f,a.value(2));
  a.save(dir.resolve("b.dmna").toString());
  // The save keeps the german locale and rounds -2.25 to one decimal as -2,3.
  assertTrue(Files.readString(dir.resolve("b.dmna")).contains("\t -2,3\n"));

  Path z=stub(Files.createDirectory(dir.resolve("austal"))).resolve("odor-j00z01.dmna");
  // locl german is inserted before form in an input grid; the area output is then written with
  // commas too.
  Files.writeString(z,Files.readString(z).replace("form","locl\t\"german\"\nform"));
  area(z.getParent(),"-d100","-r200");
  String out=Files.readString(z.resolveSibling("odor-d100r200x0y0-z.dmna"));
  assertTrue(out.contains("xmin\t-200,0") && out.contains("\t  1,65\t"),out);
}

@Test
public void invalidArrays() throws Exception
{
  String dims="\ndims 1\nlowb 1\nhghb 2";
  assertTrue(read("form %5.1f"+dims,"1 2").valid);
  // Binary mode, a missing form and too few values each make the array invalid.
  assertFalse(read("form %5.1f\nmode binary"+dims,"1 2").valid);
  assertFalse(read("axes x"+dims,"1 2").valid);
  assertFalse(read("form %5.1f"+dims,"1").valid);
  // Saving an array without a form throws.
  assertThrows(Exception.class,() -> new A2KArray(1,2).save(dir.resolve("c").toString()));
}

@Test
public void saveAndReadBack() throws Exception
{
  // Without sequ the saved file gets j-,i+.
  for (String sequ:new String[] {null,"i+,j+"}) {
    A2KArray a=new A2KArray(1,3,1,2);
    a.put("form","\"%6.1f\"");
    // With form %6.1f and factor 10, values such as 1.1 still read back within 1e-6.
    a.put("factor","10");
    if (sequ != null) a.put("sequ",sequ);
    for (int i=1;i<=3;i++) for (int j=1;j<=2;j++) a.setValue(i,j,i+j/10f);
    a.save(dir.resolve("b").toString());
    // save appends .dmna to the given name.
    A2KArray b=new A2KArray(dir.toString(),"b.dmna");
    assertTrue(b.valid,b.message);
    assertEquals(sequ==null? "j-,i+":sequ,b.getString("sequ"));
    for (int i=1;i<=3;i++) for (int j=1;j<=2;j++) assertEquals(i+j/10f,b.value(i,j),1e-6);
  }
  // One-dimensional array with indices 1..2.
  A2KArray a=new A2KArray(1,2);
  a.put("form","\"%6.1f\"");
  a.setValue(2,2.5f);
  a.save(dir.resolve("c").toString());
  A2KArray c=new A2KArray(dir.toString(),"c.dmna");
  assertTrue(c.valid,c.message);
  assertEquals(2.5f,c.value(2));
}
}
