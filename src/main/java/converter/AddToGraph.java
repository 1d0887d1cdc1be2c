/*
 * Links initNode, each list node in order, and finitNode into one chain of dependency edges. Each
 * linked pair is tagged with semaphore ETDs for one processor type. For the pair at position i,
 * the source node gets the Wait ETDs and the destination node gets the Give ETDs whose connectors
 * match index i. As a result, each inner node is tagged first as a destination and then as the
 * next pair's source.
 */
package converter;

import cfgModel.EtdBox;
import cfgModel.SemaphoreConnector;
import cfgModel.Semaphores;

import elriNia.GiveEtd;
import elriNia.WaitEtd;

import dsp.common.Tuple2;
import dsp.common.enums.ProcTypes;

import java.util.ArrayList;
import java.util.List;

import services.graph.basic.EdgeInfo;
import services.graph.basic.Node;
import services.graph.basic.NodeGraph;

// chains the nodes in the graph as dependencies and attaches the semaphore Wait and Give etds to them.
public class AddToGraph {
	public static void exec(NodeGraph graph, Node initNode, Node finitNode, List<Node> nodes, Semaphores smph, ProcTypes proctype) {

        // With an empty list no edge is added at all, so initNode and finitNode stay unlinked.
        if(nodes.isEmpty()){
        
        	return;
        }
       
		// With nodes A and B the semaphore calls run (init, A, 0) and then (A, B, 1). The closing
		// edge from B to finit carries no semaphores.
		setSmph2Nodes(0, smph, proctype, initNode, nodes.get(0));
		graph.addEdge(initNode, nodes.get(0), new EdgeInfo("dependency", "cfg"));
		
		
		for(int i=1; i < nodes.size(); i++){
			
			setSmph2Nodes(i, smph, proctype, nodes.get(i-1), nodes.get(i));
			graph.addEdge(nodes.get(i-1), nodes.get(i), new EdgeInfo("dependency", "cfg"));
		}
		graph.addEdge(nodes.get(nodes.size()-1), finitNode, new EdgeInfo("dependency", "cfg"));
	}

	public static void setSmph2Nodes(int index, Semaphores smph, ProcTypes procType, Node src, Node dst){
		List<EtdBox> waitList = getWaitList(index, smph, procType);
		// Both nodes are cast to EtdBox, so any node passed in that is not an EtdBox throws
		// ClassCastException.
		EtdBox srcEtdBox = (EtdBox) src;
		srcEtdBox.setSmphEtdList(waitList);
		
		List<EtdBox> giveList = getGiveList(index, smph, procType);
		EtdBox dstEtdBox = (EtdBox) dst;
		dstEtdBox.setSmphEtdList(giveList);
	}

	public static List<EtdBox> getWaitList(int index, Semaphores smph, ProcTypes procType){
		List<EtdBox> res = new ArrayList<EtdBox>();
		List<Tuple2<SemaphoreConnector, SemaphoreConnector>> smphDst = new ArrayList<Tuple2<SemaphoreConnector, SemaphoreConnector>>();
		smphDst.addAll(smph.getDstSmph(procType));
		for(int k=0; k<smphDst.size(); k++){
			// Matches on the destination connector (second). The Wait takes the destination's
			// processor type, uses the source's type as its configuring type, and uses the
			// source's semaphore index.
			if(smphDst.get(k).second.isSmph(index)){
				res.add(new WaitEtd("Wait", smphDst.get(k).second.getProcType(), smphDst.get(k).first.getProcType(), smphDst.get(k).first.getSmphIndex()));
			}
		}
		return res;
	}

	public static List<EtdBox> getGiveList(int index, Semaphores smph, ProcTypes procType){
		List<EtdBox> res = new ArrayList<EtdBox>();
		List<Tuple2<SemaphoreConnector, SemaphoreConnector>> smphSrc = new ArrayList<Tuple2<SemaphoreConnector, SemaphoreConnector>>();
		smphSrc.addAll(smph.getSrcSmph(procType));

		for(int k = 0; k < smphSrc.size(); k++){
			// Matches on the source connector (first). The Give names the source type, then the
			// destination type, with the source semaphore index.
			if(smphSrc.get(k).first.isSmph(index)){
				res.add(new GiveEtd("Give", smphSrc.get(k).first.getProcType(), smphSrc.get(k).second.getProcType(), smphSrc.get(k).first.getSmphIndex()));
			}
		}
		return res;
	}
}
