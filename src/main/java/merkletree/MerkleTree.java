package merkletree;

import java.io.Serializable;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class MerkleTree implements Serializable {
	/**
	 * Sets both the pool size and the number of leaf-hashing tasks submitted per tree.
	 */
	private static final int EXECS = Runtime.getRuntime().availableProcessors(); 
	private static final long serialVersionUID = 7077452868881096887L;

	private TreeNode root = null;
	private int leafCount;
	
	private MerkleTree(TreeNode root, int leafCount) {
		this.root = root;
		this.leafCount = leafCount;
	}
	/**
	 * The pool is shared by all trees, and its threads keep the JVM running until shutdown is
	 * called.
	 */
	public static final ExecutorService executorService = Executors.newFixedThreadPool(EXECS);
	/**
	 * shardSize must be positive, because zero throws ArithmeticException at the modulo. Empty
	 * data gives no leaves and a null root.
	 */
	public static MerkleTree createTree(MessageDigest md, int shardSize, byte[] data) {
		if(data == null)
			return new MerkleTree(null, 0);
		
		int leafCount;
		//a partial last shard still gets its own leaf
		if(data.length % shardSize != 0)
			leafCount = (data.length / shardSize)+1;
		else leafCount = data.length / shardSize;

		/* multithreaded method */
		Future<Boolean>[] tasks = new Future[EXECS];
		// With fewer leaves than tasks this is 0, so the last task hashes every leaf. For example,
		// 10 leaves on 4 tasks give 2 each, and the last task takes 6 to 9.
		final int shardsPerThread = leafCount / tasks.length;
		final TreeNode[] leafs = new TreeNode[leafCount];
		
		for(int i = 0; i < tasks.length; i++){
			final int task = i;
			tasks[task] = executorService.submit(new Callable<Boolean>(){
			@Override
			public Boolean call() throws Exception {
				// MessageDigest keeps state between calls, so each task hashes with its own clone
				// and never with the shared md.
				MessageDigest localMD = (MessageDigest)md.clone();
				localMD.reset();
				int start = task * shardsPerThread;
				int end = (task+1) * shardsPerThread;
				if(task == tasks.length-1) { // last task gets also the remainder
					end = leafCount;
				}
				for(int i = start; i < end; i++) {
					// For example, 76 bytes with shardSize 39 give leaf 0 39 bytes and leaf 1 the
					// remaining 37.
					int len = shardSize; 
					//the last shard may be shorter
					if((i+1)*shardSize > data.length) len = data.length - (i)*shardSize;
					try{
					leafs[i] = new TreeNode(localMD, data, i*shardSize, len);
					} catch(Exception e) {e.printStackTrace();}
				}
				return true;
			}});
		}
		try{
			// get blocks until the task ends and makes its writes to leafs visible here, so the
			// tree is built only after every leaf is stored.
			for(int i = 0 ; i < tasks.length; i++) while(!tasks[i].get()); //wait for all tasks
		} catch(Exception e) {e.printStackTrace();}
		
		//call the common code
		return MerkleTree.createTree(md, leafs, leafCount);
	}
	
	/**
	 * Pairs neighbours level by level until one node remains, and an odd last node gets a parent
	 * with no right child. For example, 5 nodes reduce to 3, then 2, then 1.
	 */
	private static MerkleTree createTree(MessageDigest md, TreeNode[] nodes, int leafCount) {
		if(nodes.length == 0) return new MerkleTree(null, leafCount);
		if(nodes.length == 1) return new MerkleTree(nodes[0], leafCount);
		
		    final TreeNode[] intNodes = new TreeNode[(nodes.length + 1) / 2];
		    for (int i = 0; i < nodes.length; i += 2) {
		        final TreeNode left = nodes[i];
		        TreeNode right = null;
		        if (i + 1 < nodes.length) right = nodes[i + 1];
		        intNodes[i/2] = new TreeNode(md, left, right);
		    }

		return MerkleTree.createTree(md, intNodes, leafCount);
	}
	public int getHeight() { if(root == null) return 0; return root.height();}
	public byte[] getRootHash() { if(root == null) return null; return root.digest();}
	
	/**
	 * Keys follow left-to-right leaf order, so each key is that leaf's shard index.
	 */
	public HashMap<Integer, TreeNode> getLeafs() {
		HashMap<Integer, TreeNode> leafs = new HashMap<Integer, TreeNode>();
		getLeafs(leafs, root);
		return leafs;
	}
	
	private void getLeafs(HashMap<Integer, TreeNode> leafs, TreeNode crt) {
		if(crt == null) return ;
		if(crt.isLeaf()) {
			leafs.put(leafs.size(), crt);
		} else {
			getLeafs(leafs, crt.leftTree());
			getLeafs(leafs, crt.rightTree());
		}
		return ;
	}
	public int getLeafCount() {
		return leafCount;
	}
	
	/*
	 *  the leaf count need not be a power of two of the tree height, so indexes are capped at leafCount
	 */
	public HashSet<Integer> getEqualPageIndexs(MerkleTree other) {
		HashSet<Integer> l = new HashSet<Integer>();
		if(root == null || other == null || other.root == null) return l;
		if(Arrays.equals(root.digest(), other.root.digest())) {
			//add all leaves
			for(int i = 0; i < (int)Math.pow(2, root.height()) && i < leafCount; i++)
				l.add(i);
			return l;
		}
		
		// Different roots with a leaf on either side leave no children to compare, so nothing is
		// reported.
		if(root.isLeaf() || other.root.isLeaf()) return l;
		
		if(!Arrays.equals(root.left.digest(), other.root.left.digest())) {
			//search
			searchEquals(l, root.left, other.root.left, 0, 1);
		} else {
			//add left
			for(int i = 0; i < (int)Math.pow(2, root.height())/2 && i < leafCount; i++)
				l.add(i);
		}
		
		// A non-leaf root is always built from exactly two nodes, so right is never null here.
		if(!Arrays.equals(root.right.digest(), other.root.right.digest())) {
			//search
			searchEquals(l, root.right, other.root.right, (int)Math.pow(2, root.height())/2, 1);
		} else {
			for(int i = (int)Math.pow(2, root.height())/2; i < (int)Math.pow(2, root.height()) && i < leafCount; i++) 
				l.add(i);
		}
		
		return l;
	}
	/**
	 * leftMostIdx is the shard index of the first leaf under one. The right child starts half of
	 * 2^one.height() further on.
	 */
	private void searchEquals(HashSet<Integer> pages, TreeNode one, TreeNode other, int leftMostIdx, int height) {
		//has childs, then search childs also
		if(one.left != null && other.left !=null)
			if(!Arrays.equals(one.left.digest(), other.left.digest())) {
				searchEquals(pages, one.left, other.left, 0 + leftMostIdx, height + 1);
			} else {
				//add left
				for(int i = leftMostIdx; i < (int)Math.pow(2, one.height())/2 + leftMostIdx && i < leafCount; i++)
					pages.add(i);
			}
		// This runs after the left branch, which a leaf skips because its left is null.
		if(one.isLeaf() || other.isLeaf()) {
			if(Arrays.equals(one.digest(), other.digest())) {
				int n_pages = (int)Math.pow(2, height);
				// This always evaluates to leftMostIdx, whatever height is.
				int idx = n_pages - (n_pages-leftMostIdx);
				pages.add(idx);
			}
			
			return ;
		}
		// A node built from an odd count has no right child and no leaves on that side.
		if(one.right != null && other.right != null)
			if(!Arrays.equals(one.right.digest(), other.right.digest())) {
				searchEquals(pages, one.right, other.right, (int)Math.pow(2, one.height())/2 + leftMostIdx, height + 1);
			} else {
				for(int i = (int)Math.pow(2, one.height())/2 + leftMostIdx; i < (int)Math.pow(2, one.height()) + leftMostIdx && i < leafCount; i++) 
					pages.add(i);
			}

	}
	private String toHexString(byte[] array) {
		final StringBuilder str = new StringBuilder();
		str.append("[");
		boolean isFirst = true;
		for (int idx = 0; idx < array.length; idx++) {
			final byte b = array[idx];
			if(isFirst) {
				isFirst = false;
			}else{
				str.append(",");
			}
		    final int hiVal = (b & 0xF0) >> 4;
		    final int loVal = b & 0x0F;
		    str.append((char)('0' + (hiVal + (hiVal / 10 * 7))));
		    str.append((char)('0' + (loVal + (loVal / 10 * 7))));
		}
		str.append("]");
		return str.toString();
	}
	
	/**
	 * Breadth-first walk, one list per level. An empty tree gives an immutable empty list.
	 */
	private List<List<TreeNode>> traverseLevels(TreeNode root) {
	  if (root == null) {
	    return Collections.emptyList();
	  }
	  final List<List<TreeNode>> levels = new LinkedList<List<TreeNode>>();
	  Queue<TreeNode> nodes = new LinkedList<TreeNode>();
	  nodes.add(root);
	  while (!nodes.isEmpty()) {
	    final List<TreeNode> level = new ArrayList<TreeNode>(nodes.size());
	    levels.add(level);
	    // Iterates a snapshot, so children queued here form the next level. poll drops the head,
	    // which is the node just visited.
	    for (TreeNode node : new ArrayList<TreeNode>(nodes)) {
	      level.add(node);
	      if (node.left != null) {
	        nodes.add(node.left);
	      }	

	      if (node.right != null) {
	        nodes.add(node.right);
	      }
	      nodes.poll();
	    }
	  }
	  return levels;
	}

	@Override
	public String toString() {
		String ret = "\n";
		// First lists the node count per level, then each node's height and digest.
		final List<List<TreeNode>> levels = traverseLevels(root);
		for(List<TreeNode> level : levels) {
			ret += level.size() + "\n | \n";
		}
		ret += "\n";
		for(List<TreeNode> level : levels) {
			for(TreeNode node : level) {
				ret += (node.height()+" : "+node.toString() +" ");
			}
			ret += "\n";
		}
		return ret;
	}
	private void prettyPrint(final TreeNode node, int indent) {
		for(int idx = 0 ; idx < indent; idx++) System.out.print(" ");
		System.out.println(node);
		if(node.left != null && node.right != null) {
			// Children indent half the parent's indent to either side, so 4 gives 2 and 6. A node
			// missing either child prints without its subtree.
			prettyPrint(node.left, indent-(indent/2));
			prettyPrint(node.right, indent+(indent/2) );
		}
	}
	public void prettyPrint () {
		if(root != null) prettyPrint(this.root, (int)Math.pow(2, this.root.height())/2);
	}
}
