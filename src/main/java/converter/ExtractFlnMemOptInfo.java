/*
 * Gathers the tensor descriptors of one FLN graph into a list used for memory optimization and
 * counts its start, const and end boxes for debug info. An optional scratch descriptor goes first.
 * Then each matching box adds its descriptors in DFS logic order. The finished list and the counts
 * go to the EtdBox builders.
 */
package converter;

import cfgModel.EtdBox;

import dsp.common.EtensorDescriptor;
import dsp.common.Shape;
import dsp.common.TensorDescriptor;
import dsp.common.enums.MemBankNames;
import dsp.common.tensorflp.TensorDescFlp;
import dsp.etdmodel.boxes.ConstTdb;
import dsp.etdmodel.boxes.EndTdb;
import dsp.etdmodel.boxes.StartTdb;
import dsp.etdmodel.general.FlnSingle;

import java.util.ArrayList;
import java.util.List;

import services.graph.basic.Node;
import services.graph.basic.NodeGraph;

public class ExtractFlnMemOptInfo {
	
	public static void ExtractFlnMemOptInfo(FlnSingle flnSingle){
		NodeGraph etdModel = flnSingle.getGraph();
		int flnId = flnSingle.getFlnId();

		List<Node> nodes = new ArrayList<Node>();
		List<TensorDescriptor> optMemOptList = new ArrayList<TensorDescriptor>();
		int startCounter = 0;
		int constCounter = 0;
		int endCounter = 0;
				
		// set scratch first !!!
		setScratch(flnSingle.getOutputMap().get("scratch"), optMemOptList);

		// nodes in dfs logic order
		nodes.addAll(etdModel.getNodesDfsLogicSorted());

		// store required information in lists of FlnMemOptInfo and FlnDebugInfo
		for (Node node : nodes) {
			// Each matching box adds two entries, mantissa then exponent. Start and const boxes
			// read their out port, and end boxes read their in port. The string type check guards
			// each cast.
			if (node.getNodeType().equals("StartTdb")) {
				StartTdb nodeCurr = (StartTdb) node;
				optMemOptList.add(((EtensorDescriptor) nodeCurr.getPortData(StartTdb.outPort)).getMant());
				optMemOptList.add(((EtensorDescriptor) nodeCurr.getPortData(StartTdb.outPort)).getExp());
				startCounter++;
			}
			if (node.getNodeType().equals("ConstTdb")) {
				ConstTdb nodeCurr = (ConstTdb) node;
				optMemOptList.add(((EtensorDescriptor) nodeCurr.getPortData(ConstTdb.outPort)).getMant());
				optMemOptList.add(((EtensorDescriptor) nodeCurr.getPortData(ConstTdb.outPort)).getExp());
				constCounter++;
			}
			if (node.getNodeType().equals("EndTdb")) {
				EndTdb nodeCurr = (EndTdb) node;
				optMemOptList.add(((EtensorDescriptor) nodeCurr.getPortData(EndTdb.inPort)).getMant());
				optMemOptList.add(((EtensorDescriptor) nodeCurr.getPortData(EndTdb.inPort)).getExp());
				endCounter++;				
			}
		}
		
		EtdBox.buildFlnMemOptInfoList(optMemOptList);
		EtdBox.buildFlnDebugInfoList(flnId, startCounter, constCounter, endCounter);
	}

	/**
	 * Size and address are divided by 32 with integer truncation. For example, size 100 becomes
	 * shape [3] and address 64 becomes base 2. The descriptor is placed in bank L2.
	 */
	private static void setScratch(TensorDescFlp tf, List<TensorDescriptor> optMemOptList) {
		if (tf != null) {
			TensorDescriptor scratch = new TensorDescriptor();
			List<Integer> shape = new ArrayList<>();
			shape.add(tf.getDynamicSize()/32);
			Integer base = tf.getDynamicAddr()/32;
			scratch.setBase(base);
			scratch.setMemBankName(MemBankNames.L2);
			scratch.setShape(new Shape(shape));
			optMemOptList.add(scratch);
		}
	}
}
