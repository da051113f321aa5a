/*
 * A command-line tool that, for each dex file path given, prints the method count stored in the
 * dex header and the number of distinct method keys found by walking the file. countMethodRefs
 * gathers keys into a set from each class's EnclosingMethod annotations, its own methods and every
 * method reference in their code, then writes the keys to a side file. readHeaderMethodCount reads
 * the count straight from the header bytes.
 */
package com.safedk.appwrapper.dexInstrumentors;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.PrintWriter;
import java.nio.ByteBuffer;
import java.util.HashSet;
import java.util.Set;

import org.jf.dexlib2.DexFileFactory;
import org.jf.dexlib2.iface.instruction.Instruction;
import org.jf.dexlib2.iface.instruction.ReferenceInstruction;
import org.jf.dexlib2.iface.Annotation;
import org.jf.dexlib2.iface.AnnotationElement;
import org.jf.dexlib2.iface.ClassDef;
import org.jf.dexlib2.iface.MethodImplementation;
import org.jf.dexlib2.iface.DexFile;
import org.jf.dexlib2.iface.Method;
import org.jf.dexlib2.iface.reference.Reference;
import org.jf.dexlib2.iface.reference.MethodReference;
import belnodor.dispatch.DexUtils;
import org.jf.dexlib2.iface.value.MethodEncodedValue;

/**
 * Used to read the method count from a dex file.
 */
public class DexMethodReader {

	public static void main(String ... argv) {
		for(String file : argv) {
			System.out.println("Method Refs in Dex Header of " + file + ": " + readHeaderMethodCount(file));
			System.out.println("Methods and Refs in " + file + ": " + countMethodRefs(file));
		}
	}

	
	private static int countMethodRefs(String file) 
	{
		Set<String> methods = new HashSet<String>();

		DexFile dexfile = null;
		
		try {
			
			// A file that fails to load prints the exception and counts as 0, so a 0 result does
			// not mean the dex is empty.
			dexfile = DexFileFactory.loadDexFile(file, null);

		} catch (Exception e) {
			System.out.println(e);
			return 0;
		}
		

		for(ClassDef c : (Set<ClassDef>) dexfile.getClasses())
		{
			
			for(Annotation a : (Set<Annotation>) c.getAnnotations())
			{
				// Only MethodEncodedValue elements of EnclosingMethod annotations are added, converted from
				// descriptor to name.
				if(a.getType().equals("Ldalvik/annotation/EnclosingMethod;")) {
					for(AnnotationElement e : (Set<AnnotationElement>) a.getElements()) {
						if(e.getValue() instanceof MethodEncodedValue) {
							methods.add(DexUtils.getMethodRefKey(((MethodEncodedValue)e.getValue()).getValue()));
						}
					}
				}
			}
			
			for(Method m : (Iterable<Method>) c.getMethods())
			{
				methods.add(DexUtils.getMethodKey(m));
				
				MethodImplementation code = m.getImplementation();
				
				// Methods without an implementation, such as abstract or native ones, add only
				// their own key.
				if(code != null && code.getInstructions() != null) {
				for(Instruction i : (Iterable<Instruction>) code.getInstructions())
				{
					if(i instanceof ReferenceInstruction) {
						Reference methodRef = ((ReferenceInstruction)i).getReference();
						if(methodRef instanceof MethodReference) {
						  methods.add(DexUtils.getMethodRefKey((MethodReference)methodRef));
						}
					}
				}
				}
			}
		}
		
		//This just prints methods to a file
		try (PrintWriter out = new PrintWriter(file + ".methods.txt")){
			for (String entry : methods) {
		      out.println(entry);
		    }
		} catch (Exception e) {
		}	
		
		return methods.size();	//size of set used eliminate dups
	}

	
	private static int readHeaderMethodCount(String file) {

		File f = new File(file);
		// Bytes 88–91 of the dex header hold method_ids_size, so at least 92 bytes are needed;
		// shorter files return 0.
		if (f.length() < 92) {
			return 0;
		}
		
        byte[] b = new byte[92];
        
        try (InputStream is = new BufferedInputStream(new FileInputStream(f))) {
        	int offset = 0;
            while (offset < b.length) {
            	int numRead = is.read(b, offset, b.length-offset);
            	if (numRead > 0) {
            		offset += numRead;
            	}
            }
        } catch (Exception e) {
        	System.out.println(e.getStackTrace());
        }
        
		byte[] subarray = new byte[4];

		// the last four header bytes hold the count little-endian; reverse them for ByteBuffer
		for (int i=0;i<4;i++) {
			// For example, header bytes 88..91 of 10 27 00 00 become 00 00 27 10, which getInt
			// reads big-endian as 10000.
			subarray[i] = b[91-i];
		}
		
		return ByteBuffer.wrap(subarray).getInt();
	}
}
