package converter;

import cfgModel.ConfigList;
import cfgModel.ResourceAllocEngine;

import controlResources.common.EngCapabilities;
import controlResources.common.EnginesCommon;
import controlResources.common.IEngines;

import dsp.common.TestOptions;
import dsp.common.Tuple2;
import dsp.common.enums.ProcTypes;

import hwDescManager.common.HwDescApi;
import hwDescManager.common.HwDescSystems;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jgrapht.Graph;
import org.jgrapht.alg.interfaces.MatchingAlgorithm;
import org.jgrapht.alg.matching.MaximumWeightBipartiteMatching;
import org.jgrapht.graph.AsWeightedGraph;
import org.jgrapht.graph.DefaultUndirectedGraph;

import validation.EngineAllocValidation;

/**
 * Allocates engines to requests in two bipartite matchings: gatherRequests merges each proc type's
 * new requests into its existing ones, then maximalMatchEnginesAllocation matches all chip engines
 * against the merged requests.
 */
public class EngineAllocation {


	// engine allocation with bipartite graphs.
	// store of requests that come from the ProcTypes
	private Map<ProcTypes, List<ResourceAllocEngine>> procTypeRequestMap = new LinkedHashMap<ProcTypes, List<ResourceAllocEngine>>();

	/**
	 * Maps every request passed to gatherRequests to the merged request that stands for it, so the
	 * engine chosen for the representative can be copied back to it after matching.
	 */
	private Map<ResourceAllocEngine, ResourceAllocEngine> resAllocEngine2ProcTypeRepresentative = new LinkedHashMap<ResourceAllocEngine, ResourceAllocEngine>();

	/**
	 * Filled by maximalMatchEnginesAllocation from the matching; an engine appears here only if it
	 * was matched to a request.
	 */
	private Map<IEngines, ResourceAllocEngine> allocatedEngine2RequestMap = new LinkedHashMap<IEngines, ResourceAllocEngine>();

	private Map<ConfigList, ResourceAllocEngine> configList2ResAllocEng = 
				new LinkedHashMap <cfgModel.ConfigList, cfgModel.ResourceAllocEngine>();
	
	public Map<ProcTypes, List<ResourceAllocEngine>> getProcTypeRequestMap() {
		return procTypeRequestMap;
	}

	public void setProcTypeRequestMap(
			Map<ProcTypes, List<ResourceAllocEngine>> procTypeRequestMap) {
		this.procTypeRequestMap = procTypeRequestMap;
	}

	private static EngCapabilities getEngineCapabilities(IEngines engine) {
		TestOptions.getInstance().assertion(
				HwDescApi.getInstance().getCrSystem() != HwDescSystems.UNDEFINED, "Chip is not defined");
		return HwDescApi.getInstance().getControlResourcesApi().getEngineCapabilities(
				engine);
	}

	public Map<IEngines, ResourceAllocEngine> getAllocatedEngine2RequestMap() {
		return allocatedEngine2RequestMap;
	}

	private static Set<IEngines> getCapableEngines(EngCapabilities requiredCapabilities) {
		TestOptions.getInstance().assertion(
				HwDescApi.getInstance().getCrSystem() != HwDescSystems.UNDEFINED, "Chip is not defined");
		return HwDescApi.getInstance().getControlResourcesApi().getCapableEngines(
				requiredCapabilities);
	}

	public Map<ConfigList, ResourceAllocEngine> getConfigList2ResAllocEng() {
		return configList2ResAllocEng;
	}

	public void setCapableEnginesForEachRequest(List<ResourceAllocEngine> nodeRequest) {
		// for each request find all engines capable of serving it
		for (ResourceAllocEngine resourceAllocEngine : nodeRequest) {
			// Full capability set; the constrained copy set below starts equal to it and is
			// narrowed later by merging and pair locking.
			Set<IEngines> fullCapabaleEngineSet = getCapableEngines(resourceAllocEngine.getEngRequirements());
			TestOptions.getInstance().assertion(fullCapabaleEngineSet.size() > 0,
					"No Engine Found For This Request: \n" + resourceAllocEngine.engRequirementsToString());
			resourceAllocEngine.setCapabaleEngines(fullCapabaleEngineSet);
			// then create a set that each time only new requests will restrict
			resourceAllocEngine.setConstraintedCapabaleEngines(new LinkedHashSet<IEngines>(fullCapabaleEngineSet));
		}
	}

	public void gatherRequests(ProcTypes procType, List<ResourceAllocEngine> nodeRequest) {
		// nothing to gather for an empty request list
		if (nodeRequest.isEmpty())
			return;
		//get existing requests for this proc type
		List<ResourceAllocEngine> procTypeRequest = procTypeRequestMap.get(procType);
		
		// Indexed by position in nodeRequest; a request still false after matching becomes a new
		// representative of its own.
		Boolean[] requestAlreadySatisfied = new Boolean[nodeRequest.size()];
		Arrays.fill(requestAlreadySatisfied, false);

		// bipartite graph
		Graph<Integer, Integer> graph = new DefaultUndirectedGraph<>(
				Integer.class);
		Set<Integer> aGroup = new LinkedHashSet<Integer>();
		Set<Integer> bGroup = new LinkedHashSet<Integer>();
		Map<Integer, Double> weightedEdges = new HashMap<Integer, Double>();
		Map<Integer, Tuple2<Integer, Integer>> edge2Vertexes = 
				new LinkedHashMap<Integer, Tuple2<Integer,Integer>>();
		// if procTypeRequest is null there are no requests for this proc type yet
		if (procTypeRequest == null) {
			procTypeRequest = new ArrayList<ResourceAllocEngine>();
		}else{
			// add all existing requests for same proc type as nodes in graph group 1 (A)
			int vertexId = 0;
			// Vertex ids 0..n-1 are the existing requests, in list order, so a vertex id equals
			// the index in procTypeRequest.
			for (; vertexId < procTypeRequest.size(); vertexId++) {
				graph.addVertex(vertexId);
				aGroup.add(vertexId);
			}
			// add all new request to graph group 2 (B)
			// for each of the request check intersection with existing request 
			// for no intersection create new request for procType
			// and store for existing request the intersection and the new request 
			for (; vertexId < (nodeRequest.size() + aGroup.size()); vertexId++) {
				graph.addVertex(vertexId);
				bGroup.add(vertexId);
			}
			// create all the edges
			int edgeId = 0;
			for (ResourceAllocEngine currentRequest : procTypeRequest) {
				for (ResourceAllocEngine newReq : nodeRequest) {
					// check capabilities intersection
					Set<IEngines> intersection = new LinkedHashSet<IEngines>(
							currentRequest.getCapabaleEngines());
					intersection.retainAll(newReq.getCapabaleEngines());
					// An edge is added only when one capability set contains the other, so the
					// merged set below never drops all engines of either request.
					boolean isSimilarRequest = !intersection.isEmpty();
					// check if one of the requests completely contained in the other
					isSimilarRequest = isSimilarRequest &&
							(intersection.size() == currentRequest.getCapabaleEngines().size() ||
							 intersection.size() == newReq.getCapabaleEngines().size());
					
					// if zero than no edge because no intersection in capabilities and no similar request
					if (isSimilarRequest) {
						// get vertex
						int a = procTypeRequest.indexOf(currentRequest);
						// vertex = index in nodeRequest + the size of group a
						int b = nodeRequest.indexOf(newReq);
						// add an edge by the vertex
						graph.addEdge(a, b + aGroup.size(), edgeId);
						
						//save as weight:
						// intersection size * 100 + eng id matching 50 - a (from existing request)
						int engIdMatching = newReq.getEngId().equals(currentRequest.getEngId()) ? 50 : 0;
						// Capability overlap dominates, a matching engine id adds 50, and
						// subtracting the vertex id breaks ties toward earlier requests. Example:
						// overlap 3, same eng id, a = 2 gives 348.
						weightedEdges.put(edgeId,
								intersection.size() * 100.0 + engIdMatching - a);
						// Stores b as the index into nodeRequest, not the vertex id, so it can
						// index nodeRequest and requestAlreadySatisfied directly.
						edge2Vertexes.put(edgeId, new Tuple2<>(a,b));
						edgeId++;
					}
				}
			}
			Graph<Integer, Integer> weightedGraph = new AsWeightedGraph<>(graph, weightedEdges);
			MaximumWeightBipartiteMatching alg = new MaximumWeightBipartiteMatching(weightedGraph, aGroup, bGroup);
			MatchingAlgorithm.Matching<Integer, Integer> match = alg.getMatching();
			for (Integer edge : match) {
				Tuple2<Integer, Integer> requests = edge2Vertexes.get(edge);
				// calculate intersection of engine requests
				Set<IEngines> intersection = 
						new LinkedHashSet<IEngines>(procTypeRequest.get(requests.first).getCapabaleEngines());
				// keep only engines capable of both requests
				intersection.retainAll(nodeRequest.get(requests.second).getCapabaleEngines());
				// The existing request narrows to engines serving both requests, and its
				// constrained set is reset to match, dropping any earlier restriction.
				procTypeRequest.get(requests.first).setCapabaleEngines(intersection);
				procTypeRequest.get(requests.first).setConstraintedCapabaleEngines(new LinkedHashSet<IEngines>(intersection));
				
				// Matching gives each new request at most one representative, and each existing
				// request absorbs at most one new request per call.
				requestAlreadySatisfied[requests.second] = true;
				// remember pointer to existing request
				resAllocEngine2ProcTypeRepresentative.put(nodeRequest.get(requests.second), procTypeRequest.get(requests.first));
			}
		}
		// add all new request that were not satisfied
		for (int i = 0; i < requestAlreadySatisfied.length; i++) {
			if (!requestAlreadySatisfied[i]) {
				// Unmatched requests are copied rather than stored as-is, and the original points
				// to the copy as its representative.
				ResourceAllocEngine newResAllocEngine = new ResourceAllocEngine(nodeRequest.get(i));
				procTypeRequest.add(newResAllocEngine);
				resAllocEngine2ProcTypeRepresentative.put(nodeRequest.get(i), newResAllocEngine);
			}
		}
		// Also stores the list for a proc type seen for the first time.
		procTypeRequestMap.put(procType, procTypeRequest);
	}

	/**
	 * Matches every merged request to a distinct engine; returns true only if all requests got
	 * one. Results are added to allocatedEngine2RequestMap without clearing it first.
	 */
	public boolean maximalMatchEnginesAllocation() {
		Graph<Integer, Integer> graph = new DefaultUndirectedGraph<>(
				Integer.class);
		Set<Integer> aGroup = new LinkedHashSet<Integer>();
		Set<Integer> bGroup = new LinkedHashSet<Integer>();
		Map<Integer, Tuple2<Integer, ResourceAllocEngine>> edge2Vertexes = 
				new LinkedHashMap<Integer, Tuple2<Integer,ResourceAllocEngine>>();
		boolean success = false;
		//get all engines of chip
		int numberOfEngines = HwDescApi.getInstance().getControlResourcesApi().getNumberOfEngines();
		// add all engines of chip as nodes in graph group a
		int vertexId = 0;
		// Engine vertices 0..numberOfEngines-1; engine ordinals must fall in this range since they
		// are used as vertex ids.
		for (; vertexId < numberOfEngines; vertexId++) {
			graph.addVertex(vertexId);
			aGroup.add(vertexId);
		}
		int edgeId = 0;
		// add all run in static order as nodes of group b (make sure same static order for edges)
		Map<Integer, Double> weightedEdges = new HashMap<Integer, Double>();
		// for every proc type
		for(List<ResourceAllocEngine> resAllocList : procTypeRequestMap.values()){
			// for every run in static order of the same proc type
			for(ResourceAllocEngine resAllocEng : resAllocList){
				// Request vertices follow the engines, in map and list order, so numbering is
				// stable between runs.
				graph.addVertex(vertexId);
				bGroup.add(vertexId);
				ProcTypes procType = resAllocEng.getProcType();
				// get uop preference for the current proc type
				// a proc type without weights fails the assertion below
				int[] weightArray = HwDescApi.getInstance().getControlResourcesApi().getProcType2WeightsMap(procType);
				TestOptions.getInstance().assertion(weightArray != null, "There are no Weights for this ProcType");
				// add all possible engines allowed for this request as edges
				for(IEngines engine : resAllocEng.getConstraintedCapabaleEngines()){
					int engId = HwDescApi.getInstance().getControlResourcesApi().getEngineOrdinal(engine);
					graph.addEdge(engId, vertexId, edgeId);
					// The ordinal also indexes the weight array, which must have an entry for
					// every engine that can be matched.
					int t = weightArray[engId];
					boolean isEngIdMatching = HwDescApi.getInstance().getControlResourcesApi().isEngIdMatching(engId, resAllocEng.getEngId());
					// prefer same engine
					double weight = 100
							+ 10000 * procType.ordinal()
							+ 100 * t
							+ (isEngIdMatching ? 10 : 0)
							- resAllocEng.getEngId(); // prefer smaller eng id
					weightedEdges.put(edgeId, weight);
					edge2Vertexes.put(edgeId, new Tuple2<>(engId, resAllocEng));
					edgeId++;
				}
				vertexId++;
			}
		}
		Graph<Integer, Integer> weightedGraph = new AsWeightedGraph<>(graph, weightedEdges);
		MaximumWeightBipartiteMatching alg = new MaximumWeightBipartiteMatching(weightedGraph, aGroup, bGroup);
		// allocate engines from bipartite graph matching
		MatchingAlgorithm.Matching<Integer, Integer> match = alg.getMatching();
		// check if every request got an engine
		success = (match.getEdges().size() == bGroup.size());
		for (Integer edge : match) {
			Tuple2<Integer, ResourceAllocEngine> allocation = edge2Vertexes.get(edge);
			// Matching edges connect an engine vertex to a request vertex, and allocation.first is
			// the engine ordinal; it indexes getEngineValues.
			IEngines allocatedEngine = HwDescApi.getInstance().getControlResourcesApi().getEngineValues()[allocation.first];
			allocation.second.setEngine(allocatedEngine);
			allocatedEngine2RequestMap.put(allocatedEngine, allocation.second);
		}
		// Must run after the loop above, because the representatives only get their engines there.
		for(Map.Entry<ResourceAllocEngine, ResourceAllocEngine> entry :
							resAllocEngine2ProcTypeRepresentative.entrySet()){
			entry.getKey().setEngine(entry.getValue().getEngine());
		}
		return success;
	}

	/**
	 * Pairs whose two engines went to different proc types are rematched with one engine locked. A
	 * pair where only one engine is used gets an extra request for the other engine in the same
	 * proc type. Reset loops use the parameter map while locking uses the field.
	 */
	public void bindPairedEngines(Map<ProcTypes, List<ResourceAllocEngine>> procTypeRequestMap) {
		for(int enginePairIndex = 0; enginePairIndex < EngineAllocValidation.enginePairList.size(); enginePairIndex++){
			Tuple2<IEngines, IEngines> p = EngineAllocValidation.enginePairList.get(enginePairIndex);
			// both engines in pair are allocated already
			if(allocatedEngine2RequestMap.containsKey(p.first) &&
					allocatedEngine2RequestMap.containsKey(p.second)){
				// check if both engines are allocated to the same proc type
				ProcTypes firstEngineProcType = allocatedEngine2RequestMap.get(p.first).getProcType();
				ProcTypes secondEngineProcType = allocatedEngine2RequestMap.get(p.second).getProcType();
				boolean coupledEnginesInSameProcType = firstEngineProcType == secondEngineProcType;
				if(!coupledEnginesInSameProcType){
					//case both engines are in different proc types
					// lock the first engine and rerun the matching;
					// if that fails, reset the constraints and lock the second engine
					ResourceAllocEngine firstEdgeConstraintedEngine = allocatedEngine2RequestMap.get(p.first);
					ResourceAllocEngine secondEdgeConstraintedEngine = allocatedEngine2RequestMap.get(p.second);
					// Locks the first engine to its current request and keeps the rest of the pair
					// away from other proc types.
					boolean success = lockPairedEngineRunMaximalMatching(p.first, p.second, firstEngineProcType, firstEdgeConstraintedEngine);
					if(!success){
						// Undoes the first attempt's restrictions on every request before trying
						// the other orientation.
						for(Map.Entry<ProcTypes, List<ResourceAllocEngine>> entry : procTypeRequestMap.entrySet()){
							for(ResourceAllocEngine resAllocEng : entry.getValue()){
								resAllocEng.setConstraintedCapabaleEngines(new LinkedHashSet<IEngines>(resAllocEng.getCapabaleEngines()));
							}
						}
						success = lockPairedEngineRunMaximalMatching(p.second, p.first, secondEngineProcType, secondEdgeConstraintedEngine);
					}
					if(!success){
						TestOptions.getInstance().assertion(false, "An Engine Has Not Get An Allocation\n");
					}
				}
			}
		}
		// Runs after the rematching above, so it sees the allocation map that rematching left.
		for(Tuple2<IEngines, IEngines> p : EngineAllocValidation.enginePairList){
			// one of the engines in pair is allocated already
			if(allocatedEngine2RequestMap.containsKey(p.first) ^
					allocatedEngine2RequestMap.containsKey(p.second)){
				//add an artificial request to the same proc type of the first engine found with the other engine in the pair
				
				ProcTypes procType = ProcTypes.UNDEFINED;
				ResourceAllocEngine allocatedEngine = new ResourceAllocEngine();
				IEngines pairedEngine = EnginesCommon.UNDEFINED;
				if(allocatedEngine2RequestMap.containsKey(p.first)){
					allocatedEngine = allocatedEngine2RequestMap.get(p.first);
					procType = allocatedEngine.getProcType();
					pairedEngine = p.second;
				}
				if(allocatedEngine2RequestMap.containsKey(p.second)){
					allocatedEngine = allocatedEngine2RequestMap.get(p.second);
					procType = allocatedEngine.getProcType();
					pairedEngine = p.first;
				}
				// UNDEFINED here means no allocated side was found, and no request is added.
				if(procType != ProcTypes.UNDEFINED){
					// The new request is a copy of the allocated one, with the unused engine of
					// the pair set as its engine.
					ResourceAllocEngine newResAlloc = new ResourceAllocEngine(allocatedEngine);
					newResAlloc.setEngine(pairedEngine);
					procTypeRequestMap.get(procType).add(newResAlloc);
				}
			}
		}
	}

	/**
	 * Restricts the request that holds lockedEngine to that engine only and removes both paired
	 * engines from every other proc type's requests. Then it clears the allocation map and reruns
	 * the full matching.
	 */
	private boolean lockPairedEngineRunMaximalMatching(IEngines lockedEngine, IEngines pairedEngine,
			ProcTypes procTypeOfLockedEngine, ResourceAllocEngine lockedResAllocEngine){
		// restrict for the engine that already allocated the possible engine to run the layer only that allocated engine
		lockedResAllocEngine.setConstraintedCapabaleEngines(new LinkedHashSet<IEngines>(){{add(lockedEngine);}});
		// restrict requests of the other proc types not to allocate the two engines in the pair
		for(Map.Entry<ProcTypes, List<ResourceAllocEngine>> entry : procTypeRequestMap.entrySet()){
			if(!entry.getKey().equals(procTypeOfLockedEngine)){
				for(ResourceAllocEngine resAllocEng : entry.getValue()){
					resAllocEng.getConstraintedCapabaleEngines().remove(lockedEngine);
					resAllocEng.getConstraintedCapabaleEngines().remove(pairedEngine);
				}
			}
		}
		// A new map is made so the rerun does not keep entries from the failed allocation.
		allocatedEngine2RequestMap = new LinkedHashMap<IEngines, ResourceAllocEngine>();
		return maximalMatchEnginesAllocation();
	}
}
