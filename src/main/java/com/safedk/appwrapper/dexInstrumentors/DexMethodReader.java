package com.safedk.appwrapper.dexInstrumentors;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.nio.ByteBuffer;
import java.util.HashSet;
import java.util.Set;

import belnodor.dex.DexFileLoader;
import belnodor.dex.DexOptions;
import belnodor.instruction.Instruction;
import belnodor.instruction.MethodRefHolder;
import belnodor.model.Annotation;
import belnodor.model.AnnotationElement;
import belnodor.model.ClassDef;
import belnodor.model.CodeAttribute;
import belnodor.model.DexFile;
import belnodor.model.MethodDef;
import belnodor.reference.MemberReference;
import belnodor.reference.MethodId;
import belnodor.dispatch.DexUtils;
import belnodor.value.TypeValue;

/**
 * Used to read the method count from a dex file.
 */
public class DexMethodReader {

	/**
	 * For each path given, prints the method count from the dex header and the number of distinct
	 * methods found in the code.
	 */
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
			
			dexfile = DexFileLoader.load(file, (DexOptions) null);

		} catch (IOException e) {
			System.out.println(e.getStackTrace());
		}
		

		for(ClassDef c : (Set<ClassDef>) dexfile.getClasses())
		{
			
			for(Annotation a : (Set<Annotation>) c.getAnnotations())
			{
				// Only TypeValue elements of EnclosingMethod annotations are added, converted from
				// descriptor to name.
				if(a.getType().equals("Ldalvik/annotation/EnclosingMethod;")) {
					for(AnnotationElement e : (Set<AnnotationElement>) a.getElements()) {
						if(e.getValue() instanceof TypeValue) {
							methods.add(DexUtils.descriptorToName(((TypeValue)e.getValue()).getValue()));
						}
					}
				}
			}
			
			for(MethodDef m : (Iterable<MethodDef>) c.getMethods())
			{
				methods.add(DexUtils.methodToString(m));
				
				CodeAttribute code = m.getCodeAttribute();
				
				// A method without a code attribute or instruction list adds only its own
				// signature.
				if(code != null && code.getInstructions() != null) {
				for(Instruction i : (Iterable<Instruction>) code.getInstructions())
				{
					if(i instanceof MethodRefHolder) {
						MemberReference methodRef = ((MethodRefHolder)i).getReference();
						if(methodRef instanceof MethodId) {
						  methods.add(DexUtils.methodIdToString((MethodId)methodRef));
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

	
	/**
	 * In the dex header, bytes 88 to 91 hold method_ids_size, so the first 92 bytes cover it.
	 * Shorter files yield 0.
	 */
	private static int readHeaderMethodCount(String file) {

		File f = new File(file);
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
			subarray[i] = b[91-i];
		}
		
		// Example: file bytes 10 27 00 00 reverse to 00 00 27 10, giving 10000.
		return ByteBuffer.wrap(subarray).getInt();
	}
}
