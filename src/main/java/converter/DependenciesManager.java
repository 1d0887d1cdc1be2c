/*
 * Turns one FLN's task-descriptor graph into semaphores that order engines of different processor
 * types. exec runs a fixed chain of graph passes: it converts the graph to generic nodes, replaces
 * declared data dependencies with give/wait edges between real engines, and bypasses and drops
 * non-real-engine nodes. It then tags each node with its proc type, keeps only the latest incoming
 * and earliest outgoing edge per proc type, and drops edges inside one proc type and then isolated
 * nodes. getSemaphores turns the remaining cross-type edges into flag arrays and semaphore
 * connectors, which getSempahores returns. Static counters and lists carry engine counts and
 * semaphore quadruples across every FLN handled in the process.
 */
package converter;

import cfgModel.SemaphoreConnector;
import cfgModel.Semaphores;

import controlResources.common.RmaId;

import dsp.common.EtensorDescriptor;
import dsp.common.Param;
import dsp.common.Quadruple;
import dsp.common.TestOptions;
import dsp.common.Tuple2;
import dsp.common.enums.EtdType;
import dsp.common.enums.MemBankNames;
import dsp.common.enums.ProcTypes;
import dsp.etdmodel.general.FlnSingle;
import dsp.etdmodel.general.NodeDependencies;
import dsp.etdmodel.general.TdBox;

import engineTask.sdspCommon.EngineTaskDriverSys;

import hwDescManager.common.HwDescApi;
import hwDescManager.common.HwDescSystems;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import services.graph.basic.EdgeInfo;
import services.graph.basic.Node;
import services.graph.basic.NodeGraph;
import services.graph.basic.NodeGraphReplica;
import services.graph.vis.GraphVis;

/**
 * Each instance handles one FLN, and getSempahores returns null until exec has finished. Most
 * passes edit and return the graph they receive, so a pass's input object is also its output.
 */
public class DependenciesManager {

  /**
   * The FLN whose graph, dependency map and node list drive every pass; positions in getNodes()
   * are the indices that decide "first" and "last" engines.
   */
  FlnSingle flnSingle;
  /**
   * Keys under which the passes store and read node parameters.
   */
  private String procTypeName = "procType";
  private String  realEngineName = "realEngine";
  private String nodeTypeName = "nodeType";
  /**
   * Result of exec; null before exec runs.
   */
  private Semaphores sempahores;
  /**
   * Running total of engines per proc type over every FLN counted so far. It is static, so all
   * instances share it, and nothing here resets it; getSemaphores uses it to turn an FLN-local
   * engine index into a global one.
   */
  private static Map<ProcTypes, Integer> etdCountMap = new HashMap<ProcTypes, Integer>();
  /**
   * FLN ids already counted and turned into quadruples; only the LYNX branch of getSemaphores adds
   * to it.
   */
  private static Set<Integer> flnHandled = new HashSet<Integer>();
  /**
   * Global (give RMA id, give index, wait RMA id, wait index) entries collected across FLNs on
   * LYNX systems.
   */
  private static List<Quadruple> semaphoresList = new ArrayList<Quadruple>();
  
  /**
   * Returns the static map itself, so callers also see counts added by later FLNs.
   */
  public static Map<ProcTypes, Integer> getEtdCountMap() {
      return etdCountMap;
  }
  public static List<Quadruple> getSemaphoresList() {
    return semaphoresList;
  }
  
  
   public DependenciesManager(FlnSingle flnSingle)
   {
	   this.flnSingle = flnSingle;
   }
   
   public void exec()
   {
	   // The passes start from a NodeGraphReplica built from the FLN's graph, not from the object
	   // the FLN returns.
	   NodeGraph inputGraphOrig = flnSingle.getGraphWithDependencies();
	   NodeGraph inputGraph = new NodeGraphReplica(inputGraphOrig);
	   writeDebugGraph(inputGraph, "0_inGraph");
	  
	   // Each pass takes the previous pass's result, and the debug snapshot names are numbered in
	   // the same order.
	   NodeGraph generalNodes = convertToGenericNodeGraph(inputGraph);
	   writeDebugGraph(generalNodes, "1_generalNodes");
	   
	   NodeGraph memDep = getMemDependenciesRealEngines(generalNodes,flnSingle.getDependencyMap());
	   writeDebugGraph(memDep, "2_changeedMemDependenciesToRealEngines");
	   
	   NodeGraph removedNonEngineNodes = removeNonEngineNodes(memDep);
	   writeDebugGraph(removedNonEngineNodes, "3_removedNonEngineNodes");
	   
	   NodeGraph addedProcType = addProcType(removedNonEngineNodes);
	   writeDebugGraph(addedProcType, "4_addedProcType");
	   
	   
    NodeGraph stayedWithLastInEdgePerProcType = stayWithLastInEdgePerProcType(addedProcType);
	   writeDebugGraph(stayedWithLastInEdgePerProcType, "5_stayedWithLastInEdgePerProcType");
	   
	   NodeGraph stayedWithFirstOutEdgePerProcType = stayWithFirstOutEdgePerProcType(stayedWithLastInEdgePerProcType);
    writeDebugGraph(stayedWithFirstOutEdgePerProcType, "6_stayedWithFirstOutEdgePerProcType");
    
	   NodeGraph removedSameProcTypeEdges = removeSameProcTypeEdges(stayedWithFirstOutEdgePerProcType);
	   writeDebugGraph(removedSameProcTypeEdges, "7_removedSameProcTypeEdges");
	   
	   NodeGraph removedNonConnectedNodes = removeNonConnectedNodes(removedSameProcTypeEdges);
	   writeDebugGraph(removedNonConnectedNodes, "8_removedNonConnectedNodes");
	   
	   // Grouped in flnSingle node order from addedProcType, the graph as returned by the
	   // proc-type step. The semaphore flag arrays are sized and indexed by these lists.
	   Map<ProcTypes,List<String>> engineListPerProcType = getOrderedEtdsByProcType(addedProcType);
	   
	   // Besides building the result, this updates the static counters and the quadruple list.
	   sempahores = getSemaphores(removedNonConnectedNodes,engineListPerProcType);

   }
   
   /*******************************************************************************************************************
    * Private Functions
    */
   
   /********************************************************************************************
    * 1_convertToGenericNodeGraph:
    * Create a new Node Graph with the equivalent nodes, but generic data structure instead of 
    * specific engine Task descriptor data structure.
    */
   private NodeGraph convertToGenericNodeGraph(NodeGraph inGraph)
   {
	   NodeGraph outGraph = new NodeGraph();
	   
	   // Nodes are created only from edges, so a TdBox with no edge in the input graph gets no
	   // node here.
	   for(EdgeInfo edgeinfo : inGraph.edges())
	   {
		   TdBox srcTdBox = (TdBox) inGraph.getSrcNode(edgeinfo);
		   TdBox dstTdBox = (TdBox) inGraph.getDstNode(edgeinfo);
		   String srcTag = srcTdBox.getTag();
		   String dstTag = dstTdBox.getTag();
		   boolean pipeMode = false;
		   // An edge leaving a "give" port is never tested for pipe mode; for any other port, the
		   // source's out-port descriptor decides.
		   if(edgeinfo.getSrcPort().equals("give"))
		   {
		 	  // Do nothing.
		 	  // Don't create pipe
		   }
		   else
		   {
			   
			   EtensorDescriptor curOutEtensorDesc = srcTdBox.getOutPortsMap().get(edgeinfo.getSrcPort());
			   // An out port in the PIPE memory bank drops the edge, but both end nodes are still
			   // added below, so they can stay with no edges.
			   if(curOutEtensorDesc.getMant().getMemBankName().equals(MemBankNames.PIPE))
			   {
				   pipeMode = true;
			   }
		   }
		   
		   // Every kept edge gets out/in ports, whatever the original port names were.
		   EdgeInfo edgeInfo = new EdgeInfo("out","in");
		   
		   // Nodes are keyed by tag: the first edge naming a tag creates its node, and later edges
		   // reuse it.
		   if(!outGraph.isNodeTagExist(srcTag))
		   {
			   Node tempSrcNode = new Node(srcTag);
			   tempSrcNode.setParamData(realEngineName, new Param(srcTdBox.isRealEngine()));
			   String srcNodeType = srcTdBox.getNodeType();
			   tempSrcNode.setNodeType(srcNodeType);
			   tempSrcNode.setParamData(nodeTypeName, new Param(srcNodeType));
			   outGraph.addNode(tempSrcNode);
		   }
		   
		   if(!outGraph.isNodeTagExist(dstTag))
		   {
			   Node tempDstNode = new Node(dstTag);
			   tempDstNode.setParamData(realEngineName, new Param(dstTdBox.isRealEngine()));
			   tempDstNode.setNodeType(dstTdBox.getNodeType());
			   String dstNodeType = dstTdBox.getNodeType();
			   tempDstNode.setNodeType(dstNodeType);
			   tempDstNode.setParamData(nodeTypeName, new Param(dstNodeType));
			   outGraph.addNode(tempDstNode);
		   }

		   Node srcNode = outGraph.getNodeByTag(srcTag);
		   Node dstNode = outGraph.getNodeByTag(dstTag);
		   if(pipeMode==false)
	           outGraph.addEdge(srcNode, dstNode, edgeInfo);
		   
	   }
	   
	   outGraph.setOrderOfHeads(inGraph.getOrderOfHeads());
	   
	   return outGraph;
   }
   
   /********************************************************************************************
    * 2_nochangeedMemDependenciesToRealEngines:
    * This function cancel the Data dependencies created by application writer, and 
    * created instead add connection between virtual engines to "real" engines (will be used later to delete this engines)
    */
   private NodeGraph getMemDependenciesRealEngines(NodeGraph inGraph,Map<String, NodeDependencies> inDep)
   {
	   // LinkedHashMap keeps wait engines in the order they are first met, which sets the order in
	   // which edges are added below.
	   Map<String, NodeDependencies> outDependenciesMap = new LinkedHashMap<String, NodeDependencies>();
	   // Edits the given graph in place.
	   NodeGraph outGraph = inGraph;
	   
	   for(Entry<String, NodeDependencies> entry : inDep.entrySet())
	   {
		   String waitTag = entry.getKey();
		   NodeDependencies curGives = entry.getValue();
		   NodeDependencies newDep = new NodeDependencies();
		   
		   for(String curGiveTag:curGives.getDependencies())
		   {
			   Node giveNode = outGraph.getNodeByTag(curGiveTag);
			   // A give is normally searched downward through its children. A PlaceHolderTdb or
			   // DataHolderTdb give is searched upward through its ancestors instead, so the real
			   // engines feeding the holder become the gives.
			   boolean diection = true;
			   String nodeTypeGive = giveNode.getParamData(nodeTypeName).toString();
			   if(nodeTypeGive.equals(EtdType.PlaceHolderTdb.toString()) ||
			      nodeTypeGive.equals(EtdType.DataHolderTdb.toString()))
			   {
				   diection = false;
			   }
			   
			   recursiveFindGiveNodes(giveNode,outGraph,newDep,diection);	
			   List<Node> waitNodes = new ArrayList<Node>();
			   // Waits are always resolved downward. For example, a virtual wait W with a real
			   // child E1 and a virtual child V whose child E2 is real yields waitNodes [E1, E2].
			   recursiveFindWaitNodes(outGraph.getNodeByTag(waitTag),outGraph,waitNodes);
			   for(Node waitNode:waitNodes)
			   {
				   // A wait engine reached from several dependency entries keeps the gives of all
				   // of them. newDep is shared by every give tag of the same entry and grows as
				   // they are added.
				   for(String giveTag:newDep.getDependencies())
					   outDependenciesMap.computeIfAbsent(waitNode.getTag(), k -> new NodeDependencies()).addDependency(giveTag);
			   }
		   }
		   
	   }
	   
	   // Now create edges from map to Node connections
	   for(Entry<String, NodeDependencies> entry : outDependenciesMap.entrySet())
	   {
		   String waitTag = entry.getKey();
		   NodeDependencies giveDeps = entry.getValue();
		   
		   for(String giveTag:giveDeps.getDependencies())
		   {
			   // Skips the self-edge that would appear when one engine is both give and wait.
			   if(giveTag.equals(waitTag)) continue;
			   
			   Node srcNode = outGraph.getNodeByTag(giveTag);
			   Node dstNode = outGraph.getNodeByTag(waitTag);
			   // Existing edges stay as they are; only new ones get give/wait ports.
			   if(!outGraph.containsEdge(srcNode, dstNode))
			   {
				   EdgeInfo edgeInfo = new EdgeInfo("give","wait");
				   outGraph.addEdge(srcNode, dstNode, edgeInfo);
			   }
			   
			   
		   }
		   
	   }
	   
	   
	   return outGraph;
   }
   
   
   /**
    * Collects the nearest real engines reachable from give, walking children when
    * downOrUpDirection is true and ancestors otherwise. A real start node is added itself and its
    * neighbours are not visited. There is no visited set, so ending depends on the graph having no
    * cycle through virtual nodes, and an engine reached by several paths is passed to
    * addDependency each time.
    */
   private void recursiveFindGiveNodes(Node give, NodeGraph graph, NodeDependencies newDep, boolean downOrUpDirection)
   {
	   boolean realEngine = give.getParamData(realEngineName).getBoolean();
	   if(realEngine)
	   {
		   newDep.addDependency(give.getTag());
		   
	   }
	   else
	   {
		   
		   List<Node> potentialGives = null;
		   if(downOrUpDirection)
		   {
			   potentialGives = graph.getChildren(give);
		   }
		   else
		   {
			   
			   potentialGives = graph.getAncestors(give);
		   }
		   
		   for(Node node:potentialGives)
		   {
			   
			   recursiveFindGiveNodes(node,graph,newDep,downOrUpDirection);	
		   }
		   
	   }
   }
   
   /**
    * Downward-only counterpart of recursiveFindGiveNodes; an engine reached by several paths is
    * added to waitList once per path.
    */
   private void recursiveFindWaitNodes(Node wait, NodeGraph graph, List<Node> waitList)
   {
	   boolean realEngine = wait.getParamData(realEngineName).getBoolean();
	   if(realEngine)
	   {
		  waitList.add(wait);
	   }
	   else
	   {
		   
		   List<Node> potentialWaits = graph.getChildren(wait);
		   for(Node node:potentialWaits)
		   {
			   recursiveFindWaitNodes(node,graph,waitList);	
		   }
		   
	   }
   }
   
   
   
   /********************************************************************************************
    * 3_nonEngineNodes:
    * This function create direct connections between ancestors and children of not-Real-Engines
    * only for real-engines.
    */
   private NodeGraph removeNonEngineNodes(NodeGraph inGraph)
   {
	   NodeGraph outGraph = inGraph;
	   
	   //get graph in dfs order
	   
	   for(Node node : outGraph.getNodesDfsLogicSorted())
	   {
		   boolean realEngine = node.getParamData(realEngineName).getBoolean();
		   
		   if(node.getNodeType().equals("AppendTdb"))
		   {
			   int x = 4;
			   x=5;
		   }
		   
		   if(!realEngine)
		   {
			   
			   for(Node ancestor : outGraph.getAncestors(node))
			   {
				   for(Node child : outGraph.getChildren(node))
				   {
					   if(!outGraph.containsEdge(ancestor, child))
					   {
						   EdgeInfo edgeInfo = new EdgeInfo("out","in");
						   outGraph.addEdge(ancestor, child, edgeInfo);
					   }
					   
					   
				   }
				   
			   }
			   
			   removeNodeAndAllItsEdges(outGraph,node);
		   }
		   
	   }

	   return outGraph;
   }
  
   /********************************************************************************************
    * 3_addProcType:
    * Add ProcType to each node
    */
   private NodeGraph addProcType(NodeGraph inGraph)
   {
	   NodeGraph outGraph = inGraph;
	   
	   for(Node node : outGraph.nodes())
	   {
		   // The proc type is read from the engine task descriptor that tdbToEtd builds for the
		   // node's TdBox. Later passes read it as a string and map it back with
		   // ProcTypes.valueOf.
		   TdBox tdBox = flnSingle.getTdBoxByTag(node.getTag());
			
		   Node etdBox = EngineTaskDriverSys.getInstance().getEngineTaskDriverSysApi().tdbToEtd(tdBox); 
		   
		   node.setParamData(procTypeName, etdBox.getParamData(procTypeName));
	   }
	   
	   return outGraph;
   }
   
   /**
    * Lists tags per proc type in flnSingle node order and skips TdBoxes absent from inGraph; a
    * tag's position in its list is its FLN-local engine index. For example, nodes [A, B, C] with A
    * and C of one type P and B of type Q give P→[A, C] and Q→[B].
    */
   private Map<ProcTypes,List<String>> getOrderedEtdsByProcType(NodeGraph inGraph)
   {
	   Map<ProcTypes,List<String>> map = new LinkedHashMap<ProcTypes, List<String>>();
	   for(TdBox tdBox : flnSingle.getNodes())
	   {
		   String tag = tdBox.getTag();
		   if(inGraph.isNodeTagExist(tag))
		   {
			   ProcTypes procType = ProcTypes.valueOf(inGraph.getNodeByTag(tag).getParamData(procTypeName).toString());
			   
			   List<String> tags;
			   if(!(map.containsKey(procType)))
			   {
				   tags = new ArrayList<String>();
			   }
			   else
			   {
				   tags = map.get(procType); 
			   }
			   
			   tags.add(tag);
			   
			   map.put(procType, tags);
		   }
	   }
	   
	   return map;
   }
   
   /********************************************************************************************
    * 4_stayWithLastInEdgePerProcType:
    * Stay with only one "in edge" per each ProcType: The last connection per ProcType
    */
   private NodeGraph stayWithLastInEdgePerProcType(NodeGraph inGraph)
   {
	   // Unlike the other passes, this one builds a new NodeGraph from its input and edits that.
	   NodeGraph outGraph = new NodeGraph(inGraph);
	   Map<String,Integer> mapTag2Index = getMapNodeTagToIndex(flnSingle.getNodes());
	   for(Node node:outGraph.nodes())
	   {
		   // For each proc type among the node's ancestors, remembers the ancestor with the
		   // highest flnSingle index. For example, if C has ancestors A (index 2) and B (index 5)
		   // of the same type, B→C stays and A→C is removed.
		   Map<String,Tuple2<Integer,String>> procTypeMap = new LinkedHashMap<>();
		   for(Node ancestor:outGraph.getAncestors(node))
		   {
			   String procType = ancestor.getParamData(procTypeName).toString();
			   String ancestorTag = ancestor.getTag();
			   // Every tag in the graph must appear in flnSingle.getNodes(); a missing tag gives a
			   // null Integer, and unboxing it throws NullPointerException.
			   int index = mapTag2Index.get(ancestorTag);
			   
			   if(!procTypeMap.containsKey(procType))
			   {
				   Tuple2<Integer,String> tuple = new Tuple2<>(index,ancestorTag);
				   procTypeMap.put(procType, tuple);
			   }
			   else
			   {
				   if(procTypeMap.get(procType).first < index)
				   {
					   Tuple2<Integer,String> tuple = new Tuple2<>(index,ancestorTag);
					   procTypeMap.put(procType, tuple);
				   }
			   }
		   }
		   
		   for(EdgeInfo edge:outGraph.getInEdges(node))
		   {
			   Node ancestor = outGraph.getSrcNode(edge);
			   String procType = ancestor.getParamData(procTypeName).toString();
			   String ancestorTag = ancestor.getTag();
			   
			   // The source's proc type is always in procTypeMap, because the map was built from
			   // the same ancestors.
			   if(!procTypeMap.get(procType).second.equals(ancestorTag))
			   {
				   //remove edge
				   outGraph.removeEdge(edge);
			   }		   
		   }
	   }
	   
	   return outGraph;
   }
   
   /********************************************************************************************
    * 5_stayWithFirstOutEdgePerProcType:
    * Stay with only one "out edge" per each ProcType: The first connection per ProcType
    */
   private NodeGraph stayWithFirstOutEdgePerProcType(NodeGraph inGraph)
   {
	   NodeGraph outGraph = inGraph;
	   Map<String,Integer> mapTag2Index = getMapNodeTagToIndex(flnSingle.getNodes());
	   for(Node node:outGraph.nodes())
	   {
		   // Mirror of the in-edge pass: for each proc type, keeps the child with the lowest
		   // flnSingle index. For example, A with children C (index 3) and D (index 7) of one type
		   // keeps A→C and loses A→D.
		   Map<String,Tuple2<Integer,String>> procTypeMap = new LinkedHashMap<>();
		   for(Node child:outGraph.getChildren(node))
		   {
			   String procType = child.getParamData(procTypeName).toString();
			   String childTag = child.getTag();
			   int index = mapTag2Index.get(childTag);
			   
			   if(!procTypeMap.containsKey(procType))
			   {
				   Tuple2<Integer,String> tuple = new Tuple2<>(index,childTag);
				   procTypeMap.put(procType, tuple);
			   }
			   else
			   {
				   if(procTypeMap.get(procType).first > index)
				   {
					   Tuple2<Integer,String> tuple = new Tuple2<>(index,childTag);
					   procTypeMap.put(procType, tuple);
				   }
			   }
		   }
		   
		   for(EdgeInfo edge:outGraph.getOutEdges(node))
		   {
			   Node child = outGraph.getDstNode(edge);
			   String procType = child.getParamData(procTypeName).toString();
			   String childTag = child.getTag();
			   
			   if(!procTypeMap.get(procType).second.equals(childTag))
			   {
				   //remove edge
				   outGraph.removeEdge(edge);
			   }		   
		   }
	   }
	   
	   return outGraph;
   }
    
   /**
    * Maps each tag to its position in nodes; if a tag appears twice, its last position wins.
    */
   private static Map<String, Integer> getMapNodeTagToIndex(List<TdBox> nodes)
   {
	   Map<String, Integer> map = new HashMap<>();
	   
	   for(int idx = 0 ; idx < nodes.size() ; ++idx)
	   {
		   map.put(nodes.get(idx).getTag(), idx);
	   }
	   
	   
	   return map;
   }
   
   /********************************************************************************************
    * 7_removeSameProcTypeEdges:
    * Remove all connection with same ProcType on it.
    * (we still handle dependencies.) 
    */
   private NodeGraph removeSameProcTypeEdges(NodeGraph inGraph)
   {
	   // After the two pruning passes, each node has at most one in-edge and one out-edge per proc
	   // type. Dropping same-type edges here leaves only edges that join different proc types.
	   NodeGraph outGraph = inGraph;
       for(EdgeInfo edge:outGraph.edges())
       {
    	   Node srcNode = outGraph.getSrcNode(edge);
    	   Node dstNode = outGraph.getDstNode(edge);
    	   
    	   String srcProcType = srcNode.getParamData(procTypeName).toString();
    	   String dstProcType = dstNode.getParamData(procTypeName).toString();
    	   if(srcProcType.equals(dstProcType))
    	   {
    		   outGraph.removeEdge(edge);
    	   }
       }
	   
	   return outGraph;
   }
   
   /********************************************************************************************
    * 8_remove free standing nodes:
    * this can be the result of step (3)
    */
   private NodeGraph removeNonConnectedNodes(NodeGraph inGraph)
   {
	   NodeGraph outGraph = inGraph;
	   
       // Drops nodes that isConnected reports as unconnected, such as engines whose only edges
       // were to their own proc type.
       for(Node node : outGraph.nodes())
       {
    	if(!(outGraph.isConnected(node)))
    	{
    		outGraph.removeNode(node);
    	}
       }
	   
	   return outGraph;
   }
   
	private Semaphores getSemaphores(NodeGraph inGraph, Map<ProcTypes, List<String>> engineListPerProcType)
   {
            // Adds this FLN's engine count per proc type to the static running total unless the
            // FLN id is already in flnHandled. For example, FLN 1 with 3 engines of type P, then
            // FLN 2 with 2, leaves etdCountMap at 5 for P. flnHandled is only filled in the LYNX
            // branch below.
            int fln = flnSingle.getFlnId();
            if(!flnHandled.contains(fln))
            {
                for(Entry<ProcTypes, List<String>> entry : engineListPerProcType.entrySet())
                {
                                ProcTypes procType = entry.getKey();
                                int tempSum = 0;
                                int curr_val = engineListPerProcType.get(procType).size();
                                if(etdCountMap.containsKey(procType))
                                {
                                   tempSum = etdCountMap.get(procType) + curr_val;   
                                }
                                else
                                {
                                    tempSum = curr_val;
                                }
                                etdCountMap.put(procType,tempSum);
                }
            }

		/********* Calculating the number of Semaphores for each procType ******************/
		Map<Tuple2<ProcTypes,ProcTypes>,Tuple2<int[],int[]>> giveWaitMap = new LinkedHashMap<>();
        Map<Tuple2<ProcTypes,ProcTypes>, List<Tuple2<Integer,Integer>>> giveWaitMapIndex = new LinkedHashMap<>();
        
		for(EdgeInfo edge :inGraph.edges())
		{
			String srcTag = inGraph.getSrcNode(edge).getTag();
			String dstTag = inGraph.getDstNode(edge).getTag();
			ProcTypes srcProcType = ProcTypes.valueOf(inGraph.getSrcNode(edge).getParamData(this.procTypeName).toString());
			ProcTypes dstProcType = ProcTypes.valueOf(inGraph.getDstNode(edge).getParamData(this.procTypeName).toString());
			
			List<String> curProcTypeSrcEngineTags = engineListPerProcType.get(srcProcType);
			List<String> curProcTypeDstEngineTags = engineListPerProcType.get(dstProcType);
			
			Tuple2<ProcTypes,ProcTypes> curProcTypeTuple = new Tuple2<ProcTypes, ProcTypes>(srcProcType, dstProcType);
			
			if(!(giveWaitMap.containsKey(curProcTypeTuple)))
			{
				// The arrays are created only the first time a type pair is seen, and every later
				// edge of that pair reuses them.
				int nofEtdsGiveProcType = curProcTypeSrcEngineTags.size();
				int[] giveArr = new int[nofEtdsGiveProcType];
				int[] giveArrIndex = new int[nofEtdsGiveProcType];
				Arrays.fill(giveArr,0);
				Arrays.fill(giveArrIndex,-1);
				
				int nofEtdsWaitProcType  = curProcTypeDstEngineTags.size();
				int[] waitArr = new int[nofEtdsWaitProcType];
				Arrays.fill(waitArr,0);
				
				Tuple2<int[],int[]> indexArr = new Tuple2<int[], int[]>(giveArr,waitArr);
				giveWaitMap.put(curProcTypeTuple, indexArr);
				List<Tuple2<Integer,Integer>> indexArrIndex = new ArrayList<>();
				giveWaitMapIndex.put(curProcTypeTuple, indexArrIndex);
				
			}
			{
				//get index Of Src/Dst etd
				int indexOfSrcEtd = curProcTypeSrcEngineTags.indexOf(srcTag);
				int indexOfDstEtd = curProcTypeDstEngineTags.indexOf(dstTag);
				
				Tuple2<int[], int[]> indexArr = giveWaitMap.get(curProcTypeTuple);
				giveWaitMapIndex.get(curProcTypeTuple).add(new Tuple2<>(indexOfSrcEtd,indexOfDstEtd));
				indexArr.first[indexOfSrcEtd]=1;
				indexArr.second[indexOfDstEtd]=1;
				giveWaitMap.put(curProcTypeTuple, indexArr);

			}
		}

		// removeCrossGiveWait only zeroes flags in giveWaitMap; the pair lists in giveWaitMapIndex
		// used for the quadruples below are not changed.
		removeCrossGiveWait(giveWaitMap,giveWaitMapIndex);
		
		
		/********* Creating the set of Semaphores for each FLN (first call) ******************/
		
        if(HwDescApi.getInstance().getCrSystem() == HwDescSystems.LYNX) 
        {
            if(!flnHandled.contains(fln))
            {
                for(Entry<Tuple2<ProcTypes,ProcTypes>,List<Tuple2<Integer,Integer>>> entry : giveWaitMapIndex.entrySet()) 
                {
                    ProcTypes giveProcType = entry.getKey().first;
                    ProcTypes waitProcType = entry.getKey().second;
                    for(Tuple2<Integer,Integer> semaphore : entry.getValue())
                    {
                            int giveFlnIndex = semaphore.first;
                            int waitFlnIndex = semaphore.second;
                            // Turns the local index into a global 1-based one that counts this
                            // type's engines from earlier FLNs. For example, if FLN 1 had 3
                            // engines of type P and this FLN has 2, etdCountMap holds 5, so local
                            // index 0 becomes 1+0+5-2 = 4; FLN 1's index 0 had become 1.
                            int giveIndex = (1 + giveFlnIndex + etdCountMap.get(giveProcType) - engineListPerProcType.get(giveProcType).size());
                            int waitIndex = (1 + waitFlnIndex + etdCountMap.get(waitProcType) - engineListPerProcType.get(waitProcType).size());
                            semaphoresList.add(new Quadruple(RmaId.getRmaId(giveProcType), giveIndex, RmaId.getRmaId(waitProcType), waitIndex));
                    }

                }
            }
            // Marks the FLN, so a later call with the same id skips both the counting and the
            // quadruples.
            flnHandled.add(fln);
        }
		
		/********* Creating the set of Semaphores for each FLN ******************/
		
		Semaphores semaphores = new Semaphores();
		{ // Wait Proc Type semaphores counters
			// Per wait proc type, the first type pair gets semaphore index 0 and each later pair
			// with that wait type gets the next number. For example, pairs (P,Q), (R,Q), (P,S) get
			// 0, 1, 0.
			Map<ProcTypes,Integer> procTypeCounter = new LinkedHashMap<>();
			
			for(Entry<Tuple2<ProcTypes,ProcTypes>,Tuple2<int[],int[]>> entry : giveWaitMap.entrySet())
			{
				ProcTypes giveProcType = entry.getKey().first;
				ProcTypes waitProcType = entry.getKey().second;
				int[] giveIndices = entry.getValue().first;
				int[] waitIndices = entry.getValue().second;
				
				
				if(!(procTypeCounter.containsKey(waitProcType)))
				{
					procTypeCounter.put(waitProcType, 0);
				}
				else
				{
					procTypeCounter.put(waitProcType,  procTypeCounter.get(waitProcType)+1);
				}
				
				
				int smprIndex = procTypeCounter.get(waitProcType); 
				// The give and wait connectors share one index and carry the flag arrays as left
				// by removeCrossGiveWait.
				SemaphoreConnector smprGiveConnector = new SemaphoreConnector(giveProcType, giveIndices, smprIndex);
				SemaphoreConnector smprWaitConnector = new SemaphoreConnector(waitProcType, waitIndices, smprIndex);
				semaphores.addNewSmph(smprGiveConnector, smprWaitConnector);
				
				smprIndex++;
			}
		
		}
		return semaphores;
		
	}
   
   /**
    * For each type pair, marks a recorded (give, wait) pair invalid when another pair starts at a
    * later give index but ends at an earlier wait index, then sets that pair's give and wait flags
    * to 0. For example, with pairs (0,2) and (1,1), (0,2) is invalid, so give[0] and wait[2]
    * become 0 while (1,1) keeps its flags. A flag cleared this way stays 0 even if a valid pair
    * uses the same index.
    */
   private static void removeCrossGiveWait(Map<Tuple2<ProcTypes,ProcTypes>,Tuple2<int[],int[]>> giveWaitMap, Map<Tuple2<ProcTypes,ProcTypes>,List<Tuple2<Integer,Integer>>> giveWaitMapIndex)
   {
	   Tuple2<Integer,Integer> tuple2 = null; 
	   List<Tuple2<Integer,Integer>> inValidSmphr = new ArrayList<Tuple2<Integer,Integer>>();
	   for(Entry<Tuple2<ProcTypes,ProcTypes>,Tuple2<int[],int[]>> entry : giveWaitMap.entrySet()) 
	   {
		   Tuple2<ProcTypes,ProcTypes> key = entry.getKey();
		   // The list is reused, so it is emptied for each type pair before collecting.
		   inValidSmphr.clear();
		   for(Iterator<Tuple2<Integer,Integer>> it = giveWaitMapIndex.get(key).iterator(); it.hasNext();)
		   {
			   tuple2 = it.next();
			   //check self cross
			   if(!isSmphPairValid(tuple2, giveWaitMapIndex.get(key)))
			   {
				   inValidSmphr.add(tuple2);
			   }
		   }
		   
		   //remove values from map
		   for(Tuple2<Integer,Integer> inValidTuple2 : inValidSmphr)
		   {
			   entry.getValue().first[inValidTuple2.first] = 0;
			   entry.getValue().second[inValidTuple2.second] = 0;
		   }
	   }
   }
   
   /**
    * The comparisons are strict, so a pair never invalidates itself, and a shared give or wait
    * index does not count as crossing. Each call scans the whole list, so checking every pair of a
    * type pair costs n² comparisons.
    */
   private static Boolean isSmphPairValid(Tuple2<Integer,Integer> tuple2, List<Tuple2<Integer,Integer>> fullList)
   {
	   Boolean ret = true;
	   for(Tuple2<Integer,Integer> tupleRef : fullList)
	   {
		   if(tupleRef.first > tuple2.first && tupleRef.second < tuple2.second)
		   {
			   ret = false;
		   }
	   }
	   
	   return ret;
   }
   
   
   /**
    * In-edges are removed here; removeNodeAndOutEdges then takes the node and its outgoing edges.
    */
   private static void removeNodeAndAllItsEdges(NodeGraph graph, Node node)
   {
	   for(EdgeInfo edgeInfo : graph.getInEdges(node))
	   {
		   graph.removeEdge(edgeInfo); 
	   }
	   
	   graph.removeNodeAndOutEdges(node);
   }
   
   private static void writeDebugGraph(NodeGraph graph, String name)
   {
	   // Writes only in debug mode, into a DependenciesManager folder under the debug directory,
	   // named by the step label.
	   if(TestOptions.getInstance().isDebugMode())
	   {
		   String debugDir = TestOptions.getInstance().getDebugDir()+"/DependenciesManager";
		   
		   GraphVis.writeGraph(graph, debugDir, name);
	   }
	   
   }

/**
 * Holds the result of the last exec, or null if exec has not run.
 */
public Semaphores getSempahores() {
	return sempahores;
}
}
