/*
 * Filters per-function error-specification constraints given as lines
 * name,constraint,constraint,... and writes the survivors under ./output. readErrSpec either
 * merges each line into one tightest constraint (getErrSpecConstraint) or keeps its majority
 * constraint (getMaybeErrSpecConstraint). Before that, solveConflicts rejects lines that mix upper
 * and lower bounds or give equal eq and ne values. getFinalErrSpec then groups both outputs by
 * function name into NotFilteredErrspec.txt and merges each group into errspec.txt. The static
 * conflict flag carries the merge verdict back, and callers must clear it before each merge.
 */
package cn.edu.valtarix.tsmart.core.phase.errSpec;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

public class FinalErrSpecReport {
	/**
	 * Only ever set to true by getErrSpecConstraint, so a stale true makes later merges return
	 * null until the caller resets it.
	 */
	public static boolean conflict = false;
	/**
	 * Entries after the name need at least two characters. Bounds are recognised by a second
	 * character of l or g, which matches the three-character ordering operators
	 * getErrSpecConstraint parses. eq and ne are recognised by the first character, with the value
	 * taken from index 3.
	 */
	public static boolean solveConflicts(String[] arrs) {
		/*
		 * 每行格式为：funcName,op value,op value,......（op 为 eq/ne/lt/le/gt/ge）
		 * 同时出现小于类与大于类约束，或同一值既有 eq 又有 ne 约束时，视为冲突，不保存入规范约束集中。
		 */
		 boolean l_flag = false;
		 boolean g_flag = false;
		 boolean e_flag = false;
		 boolean n_flag = false;
		 String e_value = null;
		 String n_value = null;
		 for(int i=1;i<arrs.length;i++) {
			 String s = arrs[i];
			 char c_f = s.charAt(0);
			 char c_s = s.charAt(1);
			 if(c_s=='l') {
				 l_flag = true;
			 }
			 if(c_s=='g') {
				 g_flag = true;
			 }
			 if(l_flag&&g_flag) {
				 return true;
			 }
			 if(c_f=='e') {
				 e_value = s.substring(3);
				 e_flag = true;
			 }
			 if(c_f=='n') {
				 n_value = s.substring(3);
				 n_flag = true;
			 }
			 // Compares the latest eq value with the latest ne value, so name,ne 2,eq 2 returns
			 // true at the eq entry.
			 if(e_value!=null&&n_value!=null&&(e_flag&&n_flag)) {
				 if(e_value.equals(n_value)) {
					 return true;
				 }
			 }
		 } 
		return false;
	}
	 /**
	  * arrs[1] seeds the running constraint and each later entry is folded into it, so arrs needs
	  * at least two elements. Operators are eq or ne (value from index 3) or a prefix character
	  * plus lt/le/gt/ge (value from index 4), written back as name,op value. Values go through
	  * Long.parseLong, so any non-numeric value other than null throws. Example: le 10 then lt 7
	  * keeps lt 7, and a later eq 3 passes (3 < 7) and becomes eq 3.
	  */
	 public static String getErrSpecConstraint(String[] arrs) {
	  // 将同一函数的多个约束合并为最强约束，产生冲突时置 conflict 并返回 null
		 String funcName = arrs[0];
		 String f_condition = arrs[1];
		 String value = null;
		 String cmpCharacter = null;
		 if(f_condition.charAt(0) == 'e' || f_condition.charAt(0) == 'n') {
			 value = f_condition.substring(3);
			 cmpCharacter = f_condition.substring(0, 2);
		 }else {
			 value = f_condition.substring(4);
			 cmpCharacter = f_condition.substring(0, 3);
		 }
		 for(int i=2;i<arrs.length;i++) {
			 String temp = arrs[i];
			 // Lower-bound entries are not handled under an upper bound, since solveConflicts
			 // already rejects such lines before any caller reaches this method.
			 if(cmpCharacter.charAt(1)=='l') {
				 if(temp.charAt(1)=='l') {
					 String s = temp.substring(4);
					 // if s or value = null , the analysis inconsistence exists in sourcecode
					 if(s.equals("null")||value.equals("null")){
						 conflict = true;
						 break;
					 }
					 long i_s = Long.parseLong(s);
					 long i_value = Long.parseLong(value);
					 // On a tie a current le yields, so le 5 then lt 5 becomes lt 5; a strictly
					 // smaller bound always replaces the current one.
					 if(i_s == i_value && cmpCharacter.substring(1,3).equals("le")) {
						 value = i_s+"";
						 cmpCharacter = temp.substring(0, 3);
					 }
					 if(i_s < i_value) {
						 value = i_s+"";
						 cmpCharacter = temp.substring(0, 3);
					 }
				 }
				 if(temp.charAt(0)=='e') {
					 String s = temp.substring(3);
					 // if s or value = null , the analysis inconsistence exists in sourcecode
					 if(s.equals("null")||value.equals("null")){
						 conflict = true;
						 break;
					 }
					 long i_s = Long.parseLong(s);
					 long i_value = Long.parseLong(value);
					 // 当前约束为 le 时，等值约束可以等于上界；为 lt 时则不可以
					 if(cmpCharacter.substring(1).equals("le")) {
						 // 这里要注意的是如果这个新的等于约束“是相对大的值”明显与前面小于等于约束不符产生了冲突，判定不满足规范
						 if(i_s > i_value) {
							 conflict = true;
							 break;
						}
						 
						// The eq value replaces the bound and later entries go to the eq branch;
						// le 5 then eq 5 gives eq 5, while lt 5 then eq 5 conflicts.
						value = i_s+"";
						cmpCharacter = "eq";
					} else {
						// 和上面一样也是“生成了冲突”的情况
						if(i_s >= i_value) {
							conflict = true;
							break;
						}	
						value = i_s+"";
						cmpCharacter = "eq";
					}
				 }		
				 if(temp.charAt(0)=='n') {
					 String s = temp.substring(3);
					// if s or value = null , the analysis inconsistence exists in sourcecode
					 if(s.equals("null")||value.equals("null")){
						 conflict = true;
						 break;
					 }
					 long i_s = Long.parseLong(s);
					 long i_value = Long.parseLong(value);
					// An ne entry never changes the bound; it only flags a conflict, under lt when
					// the bound exceeds the ne value and under le when the bound is at least that
					// value, so lt 5 then ne 9 stays lt 5.
					if(cmpCharacter.substring(1).equals("lt")) {
						// 也是产生冲突的情况
						if(i_value > i_s) {
							conflict = true;
							break;
						}
					}else {
						if(i_value >= i_s) {
							conflict = true;
							break;
						}
					}
				 }
			 }
			 else if(cmpCharacter.charAt(1)=='g') {
				 if(temp.charAt(1)=='g') {
					 String s = temp.substring(4);
					 // if s or value = null , the analysis inconsistence exists in sourcecode
					 if(s.equals("null")||value.equals("null")){
						 conflict = true;
						 break;
					 }
					 long i_s = Long.parseLong(s);
					 long i_value = Long.parseLong(value);
					 // Mirror of the upper-bound case: the larger lower bound wins and a tied ge
					 // yields, so ge 3 then gt 3 becomes gt 3.
					 if(i_s > i_value) {
						 value = i_s+"";
						 cmpCharacter = temp.substring(0, 3);
					 }
					 if(i_s == i_value && cmpCharacter.substring(1,3).equals("ge")) {
						 value = i_s+"";
						 cmpCharacter = temp.substring(0, 3);
					 }
				 }
				 if(temp.charAt(0)=='e') {
					 String s = temp.substring(3);
					// if s or value = null , the analysis inconsistence exists in sourcecode
					 if(s.equals("null")||value.equals("null")){
						 conflict = true;
						 break;
					 }
					 long i_s = Long.parseLong(s);
					 long i_value = Long.parseLong(value);
					 if(cmpCharacter.substring(1).equals("ge")) {
						// 这里要注意的是如果这个新的等于约束“是相对小的值”明显与前面大于等于约束不符产生了冲突，判定不满足规范
						if(i_s < i_value) {
							conflict = true;
							break;
						}	
						value = i_s+"";
						cmpCharacter = "eq";
					}else {
						if(i_s <= i_value) {
							conflict = true;
							break;
						}	
						value = i_s+"";
						cmpCharacter = "eq";
					}
				 }		
				 if(temp.charAt(0)=='n') {
					 String s = temp.substring(3);
					// if s or value = null , the analysis inconsistence exists in sourcecode
					 if(s.equals("null")||value.equals("null")){
						 conflict = true;
						 break;
					 }
					 long i_s = Long.parseLong(s);
					 long i_value = Long.parseLong(value);
					if(cmpCharacter.substring(1).equals("gt")) {
						if(i_value < i_s ) {
							conflict = true;
							break;
						}
						
					}else {
						if(i_value <= i_s) {
							conflict = true;
							break;
						}
					}
				 }
			 }
			else if(cmpCharacter.charAt(0)=='e') {
				if(temp.charAt(1)=='g') {
					 String s = temp.substring(4);
					// if s or value = null , the analysis inconsistence exists in sourcecode
					 if(s.equals("null")||value.equals("null")){
						 conflict = true;
						 break;
					 }
					 long i_s = Long.parseLong(s);
					 long i_value = Long.parseLong(value);
					 if(temp.substring(1,3).equals("ge")) {
						if(i_s > i_value) {
							 conflict = true;
							 break;
						}
					 }else{
						 if(i_s >= i_value) {
							 conflict = true;
							 break;
						}
					 }

				 }
				 if(temp.charAt(1)=='l') {
					 String s = temp.substring(4);
					// if s or value = null , the analysis inconsistence exists in sourcecode
					 if(s.equals("null")||value.equals("null")){
						 conflict = true;
						 break;
					 }
					 long i_s = Long.parseLong(s);
					 long i_value = Long.parseLong(value);
					 if(temp.substring(1,3).equals("le")) {
						if(i_s < i_value) {
							 conflict = true;
							 break;
						}
					 }else {
						 if(i_s <= i_value) {
							 conflict = true;
							 break;
						}
					 }
				 }
				 if(temp.charAt(0)=='e') {
					 if(!temp.substring(3).equals(value)) {
						 // 说明生成了冲突,不满足规范
						 conflict = true;
						 break;
					 }
				 }
				 if(temp.charAt(0)=='n') {
					 if(temp.substring(3).equals(value)) {
						 // 说明生成了冲突,不满足规范
						conflict = true;
						break;
					 }
				 }
			 }
			else if(cmpCharacter.charAt(0)=='n'){
				if(temp.charAt(1)=='l') {
					 String s = temp.substring(4);
					// if s or value = null , the analysis inconsistence exists in sourcecode
					 if(s.equals("null")||value.equals("null")){
						 conflict = true;
						 break;
					 }
					 long i_s = Long.parseLong(s);
					 long i_value = Long.parseLong(value);
					 if(temp.substring(1,3).equals("lt")) {
						if(i_s > i_value) {
							 conflict = true;
							 break;
						}
						cmpCharacter = temp.substring(0, 3);
						value = i_s+"";
					 }
					 else {
						 if(i_s >= i_value) {
							conflict = true;
							break;
						 }
						 cmpCharacter = temp.substring(0, 3);
						value = i_s+"";
					 }
				 }
				 if(temp.charAt(1)=='g') {
					 String s = temp.substring(4);
					// if s or value = null , the analysis inconsistence exists in sourcecode
					 if(s.equals("null")||value.equals("null")){
						 conflict = true;
						 break;
					 }
					 long i_s = Long.parseLong(s);
					 long i_value = Long.parseLong(value);
					 if(temp.substring(1,3).equals("gt")) {
						if(i_s < i_value) {
							 conflict = true;
							 break;
						}
						cmpCharacter = temp.substring(0, 3);
						value = i_s+"";
					 }
					 else {
						 if(i_s <= i_value) {
							conflict = true;
							break;
						 }
						 cmpCharacter = temp.substring(0, 3);
						value = i_s+"";
					 }
				 }
				 if(temp.charAt(0)=='e') {
					 if(temp.substring(3).equals(value)) {
						// 说明生成了冲突,不满足规范
						conflict = true;
						break;
					 }	
				 }
				 if(temp.charAt(0)=='n') {
					 if(!temp.substring(3).equals(value)) {
						 conflict = true;
						 break;
					 }
				 }
			}
	 	}

		 String strongerConstraint = null;
		 if(!conflict) {
			 strongerConstraint = funcName + "," + cmpCharacter +" "+ value;
		 }
		 return strongerConstraint;
	}             
	 
	 /**
	  * Duplicate entries are what this method counts: eq 0 three times plus ne 1 gives 3/4 = 0.75
	  * and returns name,eq 0, while three eq 0 and two others give 0.6 and return null. A name
	  * with no constraints returns null.
	  */
	 public static String getMaybeErrSpecConstraint(String[] arrs) {
		 /*
		  * 如果某个约束出现次数>=3，且出现最多的约束占该函数全部约束的比例>=75%，就认为它是一个合理的可能错误规范
		  * 用哈希map记录每个相同条件出现的次数
		  */
		 HashMap<String,Integer> map = new HashMap<String, Integer>();
		 String finalConstraint = null;
		 String func = arrs[0];
		 for(int i=1;i<arrs.length;i++) {
			 if(!map.containsKey(arrs[i])) {
				map.put(arrs[i], 1);
			}
			 else {
				 map.replace(arrs[i], map.get(arrs[i])+1);
			 }
		 }
		 
		 boolean frequent = false;
		 Iterator<Integer> it = map.values().iterator();
		 while(it.hasNext()) {
			 if(it.next()>=3) {
				 frequent = true;
			 }
		 }
		 
		 String condition = null;
		 int max = 0;
		 int count = 0;
		 if(frequent) {
			Iterator<String> it_ = map.keySet().iterator();
			while(it_.hasNext()) {
				String s = it_.next();
				int temp = map.get(s);
				count = count + temp;
				if(temp>max) {
					max = temp;
					condition = s;
				}
			}
			// Passing 0.75 means max is more than half of count, so the winner cannot tie another
			// key and HashMap order cannot change the result.
			if((double)max/(double)count>=0.75) {
				finalConstraint = func + "," + condition;
			}
		 }
		
		 return finalConstraint;
	 }
	 
	 /**
	  * Output files are opened in append mode, so repeated runs add to earlier results. Every line
	  * needs a name and at least one constraint, because getErrSpecConstraint reads arrs[1] in
	  * both modes.
	  */
	 public static void  readErrSpec(String path,boolean isErrSpec) throws IOException {
		 File file = new File(path);
		 if(!file.exists()||file.isDirectory()) {
			 throw new java.io.FileNotFoundException();
		 }
		 
		 // initialize the BufferedReader to read the file
		 BufferedReader br = new BufferedReader(new FileReader(file));

		 // the record of the errspec file or maybeerrspec
		 File dir = new File("./output");
		 // getFinalErrSpec writes into ./output without creating it, so it relies on this having
		 // run first.
		 if(!dir.exists()) {
				dir.mkdir();
		 }
		 
		 File Errfile = new File("./output/FilterErrSpecSet.txt");
		 if(!Errfile.exists()) {
				Errfile.createNewFile();
		 }
		 
		 File MaybeErrfile = new File("./output/FilterMaybeErrSpecSet.txt");
		 if(!MaybeErrfile.exists()) {
				MaybeErrfile.createNewFile();
		 }
		 FileOutputStream out = new FileOutputStream(Errfile,true);
		 PrintStream pErr = new PrintStream(out);
		 
		 FileOutputStream Maybeout = new FileOutputStream(MaybeErrfile,true);
		 PrintStream pMaybeErr = new PrintStream(Maybeout);
	 
		 // read the file line by line
		 String temp = br.readLine();
		 while(temp!=null) {
			 // Reset before every line so an earlier conflict does not carry into this one.
			 conflict = false;
			 // split the line by commas
			 String[] arrs = temp.split(",");
			 // firstly to solve conflicts
			 boolean isConflict = solveConflicts(arrs);
			 // handle the non-conflicting constraints
			 if(!isConflict&&isErrSpec) {
				 String result = getErrSpecConstraint(arrs);
				 if(result != null) {
					 pErr.println(result);
				 }
			 }
			 if(!isConflict && !isErrSpec) {
				 // The merged result is discarded and the call only sets the conflict flag. A line
				 // with eq 0 three times and eq 1 once is therefore dropped, even though it would
				 // pass the 75% vote.
				 getErrSpecConstraint(arrs);
				 if(!conflict) {
					 String result = getMaybeErrSpecConstraint(arrs);
					 if(result != null) {
						 pMaybeErr.println(result);
					 }
				 }
			 }
			temp = br.readLine();
		 }	
		 
		 br.close();
		 pErr.close();
		 pMaybeErr.close();
		 
	 }
	 
	 /**
	  * Reads errFilePath to the end and then maybeErrFilePath, as one stream of name,constraint
	  * lines. Only args[1] is kept, which matches the single constraint readErrSpec writes per
	  * line.
	  */
	 public static void  getFinalErrSpec(String errFilePath,String maybeErrFilePath) throws IOException {
		 // First read the two files
		 File file1 = new File(errFilePath);
		 if(!file1.exists()||file1.isDirectory()) {
			 throw new java.io.FileNotFoundException();
		 }
		 BufferedReader br1 = new BufferedReader(new FileReader(file1));
		 File file2 = new File(maybeErrFilePath);
		 if(!file2.exists()||file2.isDirectory()) {
			 throw new java.io.FileNotFoundException();
		 }
		 BufferedReader br2 = new BufferedReader(new FileReader(file2));
		 
		 // merge the constraints of both files by function name using multimap 
		 Multimap<String,ArrayList<String>> merge = HashMultimap.create();
		 String temp = br1.readLine();
		 // flag means reading has moved to the second file; it is set at once when the first file
		 // is empty.
		 boolean flag = temp == null;
		 if(flag) {
			 temp = br2.readLine();
		 }
		 while(temp != null) {
			String[] args = temp.split(",");
			String key = args[0];
			String value = args[1];
			// One list per name is created on first sight and appended to afterwards, so a name in
			// both files lists its strict constraints before its majority ones.
			if(!merge.containsKey(key)) {
				merge.put(key, new ArrayList<String>());
			}
			if(merge.containsKey(key)) {
				Collection<ArrayList<String>> collection = merge.get(key);
				Iterator<ArrayList<String>> it = collection.iterator();
				while(it.hasNext()) {
					ArrayList<String> arr = it.next();
					arr.add(value);
				}
			}
			if(!flag) {
				temp = br1.readLine();
				if(temp == null) {
					temp = br2.readLine();
					flag = true;
				}
			}else {
				temp = br2.readLine();
			}
		 }
		 br1.close();
		 br2.close();
		 
		 // record the merged, not yet filtered constraints
		 File file = new File("./output/NotFilteredErrspec.txt");
		 if(!file.exists()) {
				file.createNewFile();
		 }
		 // Opened without append, so each call replaces this file, unlike errspec.txt below.
		 FileOutputStream out = new FileOutputStream(file);
		 PrintStream p = new PrintStream(out);
		 
		 // keys() yields one entry per key/value pair; with one list per name, each function
		 // prints once.
		 Iterator<String> it = merge.keys().iterator();
		 while(it.hasNext()) {
			 String tempKey = it.next();
			 p.print(tempKey);
			 Collection<ArrayList<String>> collection = merge.get(tempKey);
			 Iterator<ArrayList<String>> cIt = collection.iterator();
			 while(cIt.hasNext()) {
				 ArrayList<String> arr = cIt.next();
				 Iterator<String> sIt = arr.iterator();
				 while(sIt.hasNext()) {
					 String value = sIt.next();
					 p.print("," + value);
				 }
				 p.println();	 
			 }		
		 }
		 
		 out.close();
		 p.close();
		 
		 // record the final errSpec in the Errspec File
		 File errspecfile = new File("./output/errspec.txt");
		 if(!errspecfile.exists()) {
				errspecfile.createNewFile();
		 }
		 
		 FileOutputStream stream = new FileOutputStream(errspecfile,true);
		 PrintStream pErr = new PrintStream(stream);
		 
		 File notFilterFile = new File("./output/NotFilteredErrspec.txt");
		 if(!notFilterFile.exists()||notFilterFile.isDirectory()) {
			 throw new java.io.FileNotFoundException();
		 }
		 BufferedReader br = new BufferedReader(new FileReader(notFilterFile));
		 String s = br.readLine();
		 while(s != null) {
			 String[] arrs = s.split(",");
			 // skip functions whose name starts with "str"
			 if(arrs[0].startsWith("str")) {
				 s = br.readLine();
				 continue;
			 }
			 // Grouping can create new conflicts: f,eq 0 from one file and f,ne 0 from the other
			 // become f,eq 0,ne 0, which solveConflicts rejects, leaving f out of errspec.txt.
			 boolean isConflict = solveConflicts(arrs);
			 if(!isConflict) {
				 // Cleared per function because getErrSpecConstraint never resets it.
				 conflict = false;
				 String result = getErrSpecConstraint(arrs);
				 if(result != null) {
					 pErr.println(result);
				 }
			 }
			  s = br.readLine();
		 }
		 br.close();
		 stream.close();
		 pErr.close();
		 
	 }
}
