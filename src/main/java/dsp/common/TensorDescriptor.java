package dsp.common;

import dsp.common.enums.MemBankNames;

import java.util.ArrayList;
import java.util.List;

/**
 * Where a tensor lies in memory: its bank, base address, shape, the address increment of each
 * dimension and the data-path (instance) dimensions. The field names are the model JSON names.
 */
public class TensorDescriptor {
    private MemBankNames memBankName;
    private int base;
    private List<Integer> shape = new ArrayList<>();
    private List<Integer> meminc = new ArrayList<>();
    private List<Integer> dataPathDims = new ArrayList<>();

    public MemBankNames getMemBankName() {
        return memBankName;
    }

    public void setMemBankName(MemBankNames memBankName) {
        this.memBankName = memBankName;
    }

    public int getBase() {
        return base;
    }

    /**
     * Unboxing a null Integer throws a NullPointerException.
     */
    public void setBase(Integer base) {
        this.base = base;
    }

    public Shape getShape() {
        // Each call builds a new Shape from a copy, so editing the result never changes this
        // descriptor.
        return new Shape(shape);
    }

    public void setShape(Shape shape) {
        this.shape = new ArrayList<>(shape.getDimSizes());
    }

    public List<Integer> getMeminc() {
        // When Gson has set the field to null, a new empty list comes back each time. Additions to
        // it are lost.
        return meminc == null ? new ArrayList<>() : meminc;
    }

    public List<Integer> getDataPathDims() {
        return dataPathDims == null ? new ArrayList<>() : dataPathDims;
    }

    /**
     * @return the number of elements: the product of the shape, 1 for an empty shape
     */
    public int getSize() {
        int size = 1;
        if (shape != null) {
            for (Integer dim : shape) {
                // Example: shape [2, 3, 4] gives 24. The product is an int and wraps past 2^31 -
                // 1; a null dimension throws.
                size *= dim;
            }
        }
        return size;
    }
}
